/*
 * Fills the keyManager and networkClient fields of a VideoSession from two providers. Both
 * providers are queried again on every injectSession call. injectMembers reaches injectSession
 * through a cast, which throws ClassCastException for any other type.
 */
package com.mivetor.anchor.media;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.security.KeyManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class VideoSessionInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        injectSession((VideoSession)instance);
        }

    private final Provider<KeyManager> keyManagerProvider;
    private final Provider<MediaTransmitter> networkClientProvider;

    public VideoSessionInjector(Provider<KeyManager> keyManagerProvider, Provider<MediaTransmitter> networkClientProvider) {
        // These asserts are checked only with assertions enabled, so a null provider can otherwise
        // slip through until get is called.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert networkClientProvider != null;
        this.networkClientProvider = networkClientProvider;
    }

    public static MembersInjector<VideoSession> create(Provider<KeyManager> keyManagerProvider, Provider<MediaTransmitter> networkClientProvider) {
        return new VideoSessionInjector(keyManagerProvider, networkClientProvider);
    }

    public void injectSession(VideoSession instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.keyManager = keyManagerProvider.get();
        // VideoSession's constructor calls setVideoSession on networkClient right after its inject
        // call, so a provider that yields null here leads to a NullPointerException there.
        instance.networkClient = networkClientProvider.get();
    }

}
