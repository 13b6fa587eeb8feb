package unnamed;

/**
 * No default bodies, so implementers must supply all four callbacks.
 */
public interface CallEventListener3
{
	
	public void onRegistered();
	
	public void onUnregistered();
	
	public void onCallStarted();
	
	public void onCallEnded();
	
}
