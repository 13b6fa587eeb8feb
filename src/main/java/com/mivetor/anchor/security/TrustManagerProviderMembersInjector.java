/*
 * Sets TrustManagerProvider's package-private context field from a provider. It rejects a null
 * instance and takes a new get() from the provider on each call.
 */
package com.mivetor.anchor.security;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class TrustManagerProviderMembersInjector implements MembersInjector<TrustManagerProvider> {
	private final Provider<Context> contextProvider;

	public TrustManagerProviderMembersInjector(Provider<Context> contextProvider) {
		// This check runs only when assertions are enabled.
		assert contextProvider != null;
		this.contextProvider = contextProvider;
	}

	@Override
	public void injectMembers(TrustManagerProvider instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}

		instance.context = contextProvider.get();
	}

	public static MembersInjector<TrustManagerProvider> create(Provider<Context> contextProvider) {
		return new TrustManagerProviderMembersInjector(contextProvider);
	}
}
