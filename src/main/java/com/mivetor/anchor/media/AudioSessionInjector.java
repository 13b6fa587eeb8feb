/*
 * Fills the keyManager and networkClient fields of an AudioSession from two providers. The
 * constructor and create only keep the providers. Each injectSession call asks both providers
 * again, so whether sessions share one KeyManager or MediaTransmitter depends on what the
 * providers return. injectMembers casts its untyped argument and hands it to injectSession.
 */
package com.mivetor.anchor.media;

import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.security.KeyManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class AudioSessionInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        // The cast throws ClassCastException for anything that is not an AudioSession.
        injectSession((AudioSession)instance);
        }

    private final Provider<KeyManager> keyManagerProvider;
    private final Provider<MediaTransmitter> networkClientProvider;

    public AudioSessionInjector(Provider<KeyManager> keyManagerProvider, Provider<MediaTransmitter> networkClientProvider) {
        // These asserts run only when assertions are enabled. Otherwise a null provider is stored
        // and fails later, with a NullPointerException at injection.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert networkClientProvider != null;
        this.networkClientProvider = networkClientProvider;
    }

    public static MembersInjector<AudioSession> create(Provider<KeyManager> keyManagerProvider, Provider<MediaTransmitter> networkClientProvider) {
        return new AudioSessionInjector(keyManagerProvider, networkClientProvider);
    }

    public void injectSession(AudioSession instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.keyManager = keyManagerProvider.get();
        instance.networkClient = networkClientProvider.get();
    }

}
