/*
 * Fills the injected Context field of an AssetFileCache from a provider when the component injects
 * one.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

public final class AssetFileCacheMembersInjector implements MembersInjector
{

  @Override
  public void injectMembers(Object target)
  {
    // The raw interface passes Object, so a target of any other type fails here with
    // ClassCastException.
    AssetFileCache assetFileCache = (AssetFileCache) target;
    injectFields(assetFileCache);
  }

  private final Provider<Context> contextProvider;

  public AssetFileCacheMembersInjector(
      Provider<Context> contextProvider)
  {
    // These checks run only when assertions are enabled.
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<AssetFileCache> create(
      Provider<Context> contextProvider)
  {
    return new AssetFileCacheMembersInjector(
        contextProvider);
  }

  public void injectFields(AssetFileCache instance)
  {
    if (instance == null)
    {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }
}
