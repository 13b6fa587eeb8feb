/*
 * Implements Logger by passing each level straight to android.util.Log and returning the value Log
 * gives back. wtf works differently: it writes nothing to Log, and instead saves a LogEvent
 * through the MessageDatabaseHelper instance when peekInstance finds one, dropping the message
 * otherwise.
 */
package unnamed;

/**
 * Logger backed by android.util.Log.
 */
public class AndroidLogger implements Logger {

	@Override
    public int verbose(String tag, String info) {
		return android.util.Log.v(tag, info);
	}
	
	@Override
	public int debug(String tag, String info) {
		return android.util.Log.d(tag, info);
	}

	@Override
	public int verboseWithThrowable(String tag, String info, Throwable throwable) {
		return android.util.Log.v(tag, info, throwable);
	}

	@Override
	public int info(String tag, String info) {
		return android.util.Log.i(tag, info);
	}
	
	@Override
	public int warning(String tag, String info) {
		return android.util.Log.w(tag, info);
	}
	
	@Override
	public int error(String tag, String info) {
		return android.util.Log.e(tag, info);
	}
	
	@Override
	public void wtf(String tag, String info){
		MessageDatabaseHelper helper = MessageDatabaseHelper.peekInstance();
		if (helper!=null) helper.saveEvent(new LogEvent(tag, info));
	}
}
