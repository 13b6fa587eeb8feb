package com.mivetor.anchor.media;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.security.KeyManager;

import unnamed.sm;
import unnamed.vg;

/**
 * Fills AudioSession's package-visible keyManager and networkClient from the two providers.
 */
public final class AudioSessionInjector implements sm {

    @Override
    public void injectMembers(Object instance) {
        // Any instance that is not an AudioSession throws ClassCastException.
        injectSession((AudioSession)instance);
        }

    private final vg<KeyManager> keyManagerProvider;
    private final vg<MediaTransmitter> networkClientProvider;

    public AudioSessionInjector(vg<KeyManager> keyManagerProvider, vg<MediaTransmitter> networkClientProvider) {
        // Asserts run only with -ea. Without it, null providers are accepted and fail later on
        // injection.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert networkClientProvider != null;
        this.networkClientProvider = networkClientProvider;
    }

    public static sm<AudioSession> create(vg<KeyManager> keyManagerProvider, vg<MediaTransmitter> networkClientProvider) {
        return new AudioSessionInjector(keyManagerProvider, networkClientProvider);
    }

    public void injectSession(AudioSession instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // b() is called once per provider for each injection.
        instance.keyManager = keyManagerProvider.b();
        instance.networkClient = networkClientProvider.b();
    }

}
