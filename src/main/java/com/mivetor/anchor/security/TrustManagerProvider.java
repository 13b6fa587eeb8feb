package com.mivetor.anchor.security;

import android.content.Context;

import javax.net.ssl.TrustManager;

import unnamed.ComponentHolder;
import unnamed.TrustManagerSource;

public class TrustManagerProvider implements TrustManagerSource {
	Context context;

	/**
	 * context is filled by this injection, and getTrustManagers() passes it on.
	 */
	public TrustManagerProvider() {
		ComponentHolder.INSTANCE.getComponent().inject(this);
	}

	@Override
	public TrustManager[] getTrustManagers() {
		return CertificateDecisions.getTrustManagers(context);
	}
}
