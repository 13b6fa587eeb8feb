package com.mivetor.anchor.media;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.security.KeyManager;

import unnamed.sm;
import unnamed.vg;

/**
 * Fills VideoSession's package-visible keyManager and networkClient from the two providers.
 */
public final class VideoSessionInjector implements sm {

    @Override
    public void injectMembers(Object instance) {
        // Any instance that is not a VideoSession throws ClassCastException.
        injectSession((VideoSession)instance);
        }

    private final vg<KeyManager> keyManagerProvider;
    private final vg<MediaTransmitter> networkClientProvider;

    public VideoSessionInjector(vg<KeyManager> keyManagerProvider, vg<MediaTransmitter> networkClientProvider) {
        // Asserts run only with -ea. Without it, null providers are accepted and fail later on
        // injection.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert networkClientProvider != null;
        this.networkClientProvider = networkClientProvider;
    }

    public static sm<VideoSession> create(vg<KeyManager> keyManagerProvider, vg<MediaTransmitter> networkClientProvider) {
        return new VideoSessionInjector(keyManagerProvider, networkClientProvider);
    }

    public void injectSession(VideoSession instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.keyManager = keyManagerProvider.b();
        // VideoSession's constructor dereferences networkClient right after injection, so this
        // provider must not yield null.
        instance.networkClient = networkClientProvider.b();
    }

}
