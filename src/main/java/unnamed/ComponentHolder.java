package unnamed;

import android.app.Application;

/**
 * Process-wide holder of the object graph. CeerusApplication.onCreate calls init once, before any
 * class asks for its fields; getComponent returns null until then.
 */
public enum ComponentHolder {
    INSTANCE;

    /**
     * Written once on the main thread in Application.onCreate and read from service and worker
     * threads, hence volatile.
     */
    private volatile AppComponent component;

    /**
     * Builds the graph around the application context. Every module other than AppModule is left
     * to the builder, which makes each from its no-argument constructor.
     */
    public void init(Application application) {
        component = DaggerAppComponent.builder()
                .setAppModule(new AppModule(application))
                .build();
    }

    public AppComponent getComponent() {
        return component;
    }
}
