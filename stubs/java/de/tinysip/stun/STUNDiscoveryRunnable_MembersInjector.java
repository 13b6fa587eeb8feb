package de.tinysip.stun;

import com.mivetor.anchor.network.StunTests;

import javax.inject.Provider;

import unnamed.MembersInjector;

/**
 * Belongs to the tinysip stand-in STUNDiscoveryRunnable (tinysip is not on Maven Central). Sets
 * the StunTests that the runnable reports finished discoveries to.
 */
public final class STUNDiscoveryRunnable_MembersInjector implements MembersInjector<STUNDiscoveryRunnable> {
  private final Provider<StunTests> stunTestsProvider;

  public STUNDiscoveryRunnable_MembersInjector(Provider<StunTests> stunTestsProvider) {
    assert stunTestsProvider != null;
    this.stunTestsProvider = stunTestsProvider;
  }

  public static MembersInjector<STUNDiscoveryRunnable> create(Provider<StunTests> stunTestsProvider) {
    return new STUNDiscoveryRunnable_MembersInjector(stunTestsProvider);
  }

  @Override
  public void injectMembers(STUNDiscoveryRunnable instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.stunTests = stunTestsProvider.get();
  }
}
