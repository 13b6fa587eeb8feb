package unnamed;

import android.app.Application;

/**
 * Base of the app's Application class. Adds nothing to android.app.Application; the app's start-up
 * work is in CeerusApplication.onCreate.
 */
public class BaseApplication extends Application {
}
