/*
 * Callbacks that report changes in registration and calls starting or ending.
 */
package unnamed;

public interface CallEventListener
{
	
	public void onRegistered();
	
	public void onUnregistered();
	
	public void onCallStarted();
	
	public void onCallEnded();
	
}
