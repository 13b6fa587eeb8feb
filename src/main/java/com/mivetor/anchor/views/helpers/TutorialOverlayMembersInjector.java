/*
 * Sets TutorialOverlay's settings store field from a provider. create builds the injector around
 * that provider, and injectMembers rejects a null target, then assigns whatever the provider
 * returns.
 */
package com.mivetor.anchor.views.helpers;

import javax.inject.Provider;

import unnamed.MembersInjector;
import unnamed.SettingsStore;

/**
 * Fills TutorialOverlay's settings store, where the shown tutorials are recorded.
 */
public final class TutorialOverlayMembersInjector implements MembersInjector<TutorialOverlay> {
    private final Provider<SettingsStore> settingsStoreProvider;

    public TutorialOverlayMembersInjector(Provider<SettingsStore> settingsStoreProvider) {
        // The assert runs only when assertions are enabled; otherwise a null provider is kept and
        // fails later, in injectMembers.
        assert settingsStoreProvider != null;
        this.settingsStoreProvider = settingsStoreProvider;
    }

    public static MembersInjector<TutorialOverlay> create(Provider<SettingsStore> settingsStoreProvider) {
        return new TutorialOverlayMembersInjector(settingsStoreProvider);
    }

    @Override
    public void injectMembers(TutorialOverlay instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked again on every call.
        instance.settingsStore = settingsStoreProvider.get();
    }
}
