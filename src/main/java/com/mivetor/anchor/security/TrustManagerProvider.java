/*
 * Supplies trust managers built by CertificateDecisions from a Context that is injected when the
 * object is constructed.
 */
package com.mivetor.anchor.security;

import android.content.Context;

import javax.net.ssl.TrustManager;

import unnamed.ComponentHolder;

public class TrustManagerProvider implements unnamed.TrustManagerProvider {
	Context context;

	public TrustManagerProvider() {
		ComponentHolder.INSTANCE.getComponent().inject(this);
	}

	@Override
	public TrustManager[] getTrustManagers() {
		return CertificateDecisions.getTrustManagers(context);
	}
}
