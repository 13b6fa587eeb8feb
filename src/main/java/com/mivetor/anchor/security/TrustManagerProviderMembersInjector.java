package com.mivetor.anchor.security;

import android.content.Context;

import unnamed.sm;
import unnamed.vg;

public final class TrustManagerProviderMembersInjector implements sm<TrustManagerProvider> {
	private final vg<Context> contextProvider;

	/**
	 * The assert runs only when assertions are enabled, which Java leaves off by default.
	 */
	public TrustManagerProviderMembersInjector(vg<Context> contextProvider) {
		assert contextProvider != null;
		this.contextProvider = contextProvider;
	}

	@Override
	public void injectMembers(TrustManagerProvider instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}

		// The context is taken from the provider at each injection, not held by the injector.
		instance.context = contextProvider.b();
	}

	public static sm<TrustManagerProvider> create(vg<Context> contextProvider) {
		return new TrustManagerProviderMembersInjector(contextProvider);
	}
}
