/*
 * Fills the four package-visible helper fields of a SipCallController from providers, calling
 * get() once per field on each injectMembers call.
 */
package com.mivetor.anchor.sip;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.KeyManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class SipCallControllerMembersInjector implements MembersInjector<SipCallController> {
  private final Provider<StunTests> endpointProvider;
  private final Provider<SipStackManager> sipStackProvider;
  private final Provider<IceSession> mikeyProvider;
  private final Provider<KeyManager> keyManagerProvider;

  public SipCallControllerMembersInjector(
      Provider<StunTests> endpointProvider,
      Provider<SipStackManager> sipStackProvider,
      Provider<IceSession> mikeyProvider,
      Provider<KeyManager> keyManagerProvider) {
    // The asserts check only when the JVM runs with assertions enabled; otherwise a null provider
    // is stored and throws on first injection.
    assert endpointProvider != null;
    this.endpointProvider = endpointProvider;
    assert sipStackProvider != null;
    this.sipStackProvider = sipStackProvider;
    assert mikeyProvider != null;
    this.mikeyProvider = mikeyProvider;
    assert keyManagerProvider != null;
    this.keyManagerProvider = keyManagerProvider;
  }

  public static MembersInjector<SipCallController> create(
      Provider<StunTests> endpointProvider,
      Provider<SipStackManager> sipStackProvider,
      Provider<IceSession> mikeyProvider,
      Provider<KeyManager> keyManagerProvider) {
    return new SipCallControllerMembersInjector(
        endpointProvider, sipStackProvider, mikeyProvider, keyManagerProvider);
  }

  @Override
  public void injectMembers(SipCallController instance) {
    // A null target is rejected before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each field gets whatever its provider returns, so sharing of instances depends on the
    // provider.
    instance.localEndpoint = endpointProvider.get();
    instance.sipStackManager = sipStackProvider.get();
    instance.mikeyExchange = mikeyProvider.get();
    instance.keyManager = keyManagerProvider.get();
  }
}
