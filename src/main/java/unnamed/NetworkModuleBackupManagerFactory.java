package unnamed;

import javax.inject.Provider;

import android.content.Context;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createBackupManager(Context)} method.
 */
public final class NetworkModuleBackupManagerFactory implements Provider {
    private final NetworkModule module;
    private final Provider<Context> context;


    public NetworkModuleBackupManagerFactory(
            NetworkModule module, Provider<Context> context) {
        // The asserts run only when assertions are enabled. Otherwise a null module fails on the
        // first get().
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Builds a new BackupManager through the module on each call. context.get() is called here, not
     * in the constructor.
     */
    public BackupManager get() {
        return Preconditions.checkNotNull(
                module.createBackupManager(context.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<BackupManager> create(
            NetworkModule module, Provider<Context> context) {
        return new NetworkModuleBackupManagerFactory(module, context);
    }
}
