/*
 * Sets the single SipStackManager field of a SipStackStarter from a provider, with one get() per
 * injectMembers call.
 */
package com.mivetor.anchor.sip;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class SipStackStarterMembersInjector implements MembersInjector<SipStackStarter> {
  private final Provider<SipStackManager> sipStackHolderProvider;

  public SipStackStarterMembersInjector(Provider<SipStackManager> sipStackHolderProvider) {
    // The check runs only when assertions are enabled.
    assert sipStackHolderProvider != null;
    this.sipStackHolderProvider = sipStackHolderProvider;
  }

  public static MembersInjector<SipStackStarter> create(
      Provider<SipStackManager> sipStackHolderProvider) {
    return new SipStackStarterMembersInjector(sipStackHolderProvider);
  }

  @Override
  public void injectMembers(SipStackStarter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // startSip finds the active SipManager through this holder, so it must be set first.
    instance.sipStackHolder = sipStackHolderProvider.get();
  }
}
