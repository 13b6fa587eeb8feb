/*
 * Keeps the Application given at construction and returns its application context each time
 * getContext() is called; a null Application fails only at that call.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

/**
 * Module that supplies the application context.
 */
public class AppModule {

    private Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    Context getContext() {
        return application.getApplicationContext();
    }

}
