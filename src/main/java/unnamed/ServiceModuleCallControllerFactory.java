package unnamed;

/**
 * Factory for instantiating objects based on the {@link ServiceModule#provideCallController()} method.
 */
public final class ServiceModuleCallControllerFactory implements so {
    private final ServiceModule module;

    @Override
    public Object b() {
        return get();
    }

    public ServiceModuleCallControllerFactory(ServiceModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Returns unnamed.CallController, not the utils CallController. Each call asks the module for
     * a new one.
     */
    public CallController get() {
        return sp.a(
                module.provideCallController(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<CallController> create(ServiceModule module) {
        return new ServiceModuleCallControllerFactory(module);
    }
}
