/*
 * Fills SipManager's package-private transport, media and context fields from three providers.
 * Each injection calls get on every provider, so whether instances are shared depends on the
 * providers.
 */
package com.mivetor.anchor.sip;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class SipManagerMembersInjector implements MembersInjector<SipManager> {
    private final Provider<SipStackManager> transportProvider;

    private final Provider<IceSession> mediaProvider;

    private final Provider<Context> contextProvider;

    /**
     * The asserts are checked only when assertions are enabled; otherwise a null provider is
     * accepted here and fails later, at injection.
     */
    public SipManagerMembersInjector(Provider<SipStackManager> transportProvider, Provider<IceSession> mediaProvider, Provider<Context> contextProvider) {
        assert transportProvider != null;
        this.transportProvider = transportProvider;
        assert mediaProvider != null;
        this.mediaProvider = mediaProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public void injectMembers(SipManager instance) {
        injectSipManager(instance);
    }

    public static MembersInjector<SipManager> create(Provider<SipStackManager> transportProvider, Provider<IceSession> mediaProvider, Provider<Context> contextProvider) {
        return new SipManagerMembersInjector(transportProvider, mediaProvider, contextProvider);
    }

    /**
     * A null instance is rejected explicitly, before any provider is asked for a value.
     */
    public void injectSipManager(SipManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.transport = transportProvider.get();
        instance.mediaManager = mediaProvider.get();
        instance.context = contextProvider.get();
    }
}
