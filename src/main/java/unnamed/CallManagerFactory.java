package unnamed;

import javax.inject.Provider;

import android.content.Context;

import com.mivetor.anchor.sip.CallManager;

/**
 * Factory for instantiating objects based on the {@link SipModule#createCallManager(Context)} method.
 */
public final class CallManagerFactory implements Provider {
    private final SipModule module;
    private final Provider<Context> context;


    public CallManagerFactory(SipModule module, Provider<Context> context) {
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Each call asks the module for a new CallManager; the context is read from its provider at
     * that time. The component wraps this factory so that only one is made.
     */
    public CallManager get() {
        return Preconditions.checkNotNull(
                module.createCallManager(context.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<CallManager> create(SipModule module, Provider<Context> context) {
        return new CallManagerFactory(module, context);
    }
}
