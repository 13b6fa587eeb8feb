/*
 * Sets ColoredPreferenceCategory's context field from a Context provider kept since construction.
 * Each injectMembers call asks that provider again.
 */
package com.mivetor.anchor.views.helpers;

import android.content.Context;

import javax.inject.Provider;

import unnamed.MembersInjector;

/**
 * Fills ColoredPreferenceCategory's application context.
 */
public final class ColoredPreferenceCategoryMembersInjector implements MembersInjector<ColoredPreferenceCategory> {
    private final Provider<Context> contextProvider;

    public ColoredPreferenceCategoryMembersInjector(Provider<Context> contextProvider) {
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static MembersInjector<ColoredPreferenceCategory> create(Provider<Context> contextProvider) {
        return new ColoredPreferenceCategoryMembersInjector(contextProvider);
    }

    @Override
    public void injectMembers(ColoredPreferenceCategory instance) {
        // A null view fails here, before the provider is read; a null provider fails at get()
        // below.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.context = contextProvider.get();
    }
}
