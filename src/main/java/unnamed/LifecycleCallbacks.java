package unnamed;

/**
 * Contract class for defining lifecycle callbacks
 */
public interface LifecycleCallbacks {
    /**
     * The methods are declared in lifecycle order: start, resume, pause, stop and destroy.
     */
    public void onStart2();
    public void onResume2();
    public void onPause2();
    public void onStop2();
    public void onDestroy2();
}
