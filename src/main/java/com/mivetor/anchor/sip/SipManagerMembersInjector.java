package com.mivetor.anchor.sip;

import android.content.Context;

import unnamed.sm;
import unnamed.vg;

/**
 * Fills the package-private transport, mediaManager and context fields of SipManager from the
 * three constructor arguments.
 */
public final class SipManagerMembersInjector implements sm<SipManager> {
    private final vg<SipStackManager> transportProvider;

    private final vg<IceSession> mediaProvider;

    private final vg<Context> contextProvider;

    public SipManagerMembersInjector(vg<SipStackManager> transportProvider, vg<IceSession> mediaProvider, vg<Context> contextProvider) {
        // These asserts are checked only when assertions are enabled.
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

    public static sm<SipManager> create(vg<SipStackManager> transportProvider, vg<IceSession> mediaProvider, vg<Context> contextProvider) {
        return new SipManagerMembersInjector(transportProvider, mediaProvider, contextProvider);
    }

    /**
     * A null instance throws. Each call assigns all three fields again.
     */
    public void injectSipManager(SipManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.transport = transportProvider.b();
        instance.mediaManager = mediaProvider.b();
        instance.context = contextProvider.b();
    }
}
