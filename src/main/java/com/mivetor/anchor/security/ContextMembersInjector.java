/*
 * Sets the package-visible context field of a KeyMaterialStore from a Provider of Context;
 * injectMembers casts its argument and hands it to injectContext, which rejects null.
 */
package com.mivetor.anchor.security;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ContextMembersInjector implements MembersInjector {

  public ContextMembersInjector(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override public void injectMembers(Object instance) {
    injectContext((KeyMaterialStore) instance);
  }

  private final Provider<Context> contextProvider;

  public static MembersInjector<KeyMaterialStore> create(Provider<Context> contextProvider) {
    return new ContextMembersInjector(contextProvider);
  }

  public void injectContext(KeyMaterialStore instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on each injection, so a store gets whatever Context it returns
    // at that moment.
    instance.context = contextProvider.get();
  }
}
