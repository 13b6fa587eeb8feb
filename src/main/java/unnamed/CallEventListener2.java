package unnamed;

public abstract interface CallEventListener2
{
    public abstract boolean isLoaded();
    public abstract void onCallEvent(String nickname, String event);
    public abstract void onCallError(String error, String result);
}
