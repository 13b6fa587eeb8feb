package unnamed;

import android.content.Context;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createBackupManager(Context)} method.
 */
public final class NetworkModuleBackupManagerFactory implements so {
    private final NetworkModule module;
    private final vg<Context> context;

    @Override
    public Object b() {
        return get();
    }

    public NetworkModuleBackupManagerFactory(
            NetworkModule module, vg<Context> context) {
        // The asserts run only when assertions are enabled. Otherwise a null module fails on the
        // first get().
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Builds a new BackupManager through the module on each call. context.b() is called here, not
     * in the constructor.
     */
    public BackupManager get() {
        return sp.a(
                module.createBackupManager(context.b()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<BackupManager> create(
            NetworkModule module, vg<Context> context) {
        return new NetworkModuleBackupManagerFactory(module, context);
    }
}
