/*
 * Hands out the application Context on demand: each get() asks the wrapped AppModule again, and
 * create() returns this factory typed as Provider<Context> so other factories can use it.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

/**
 * Factory for instantiating objects based on the {@link AppModule#getContext()} method.
 */
public final class AppContextFactory implements Provider {
  private final AppModule appModule;


  public AppContextFactory(AppModule appModule) {
    // Asserts run only with assertions enabled; otherwise a null module is stored and fails at the
    // first get().
    assert appModule != null;
    this.appModule = appModule;
  }

  public Context get() {
    return Preconditions.checkNotNull(
        appModule.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Provider<Context> create(AppModule appModule) {
    return new AppContextFactory(appModule);
  }
}
