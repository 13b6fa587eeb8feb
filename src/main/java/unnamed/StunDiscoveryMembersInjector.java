/*
 * Sets a StunDiscovery's stunTests field from the provider passed to create or the constructor;
 * each injectMembers call asks the provider anew, so whether discoveries share one StunTests rests
 * on the provider.
 */
package unnamed;

import com.mivetor.anchor.network.StunTests;

import javax.inject.Provider;

/**
 * StunDiscovery calls inject from its constructor, so stunTests is set before a discovery runs.
 */
public final class StunDiscoveryMembersInjector implements MembersInjector<StunDiscovery> {
  private final Provider<StunTests> stunTestsProvider;

  public StunDiscoveryMembersInjector(Provider<StunTests> stunTestsProvider) {
    assert stunTestsProvider != null;
    this.stunTestsProvider = stunTestsProvider;
  }

  public static MembersInjector<StunDiscovery> create(Provider<StunTests> stunTestsProvider) {
    return new StunDiscoveryMembersInjector(stunTestsProvider);
  }

  @Override
  public void injectMembers(StunDiscovery instance) {
    // A null target fails here at once rather than in the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.stunTests = stunTestsProvider.get();
  }
}
