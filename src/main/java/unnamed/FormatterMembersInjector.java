/*
 * Sets the Android context on a message label formatter from a provider. injectMembers casts its
 * argument and passes it to injectFields.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

public final class FormatterMembersInjector
    implements MembersInjector {
      private final Provider<Context> contextProvider;

      @SuppressWarnings("unchecked")
      @Override
      public void injectMembers(Object instance) {
        // Any argument that is not a MessageLabelFormatter fails here with ClassCastException.
        injectFields((MessageLabelFormatter) instance );
      }

  public FormatterMembersInjector(
      Provider<Context> contextProvider) {
    // This check only runs when assertions are enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<MessageLabelFormatter> create(
      Provider<Context> contextProvider) {
    return new FormatterMembersInjector(contextProvider);
  }

  public void injectFields(MessageLabelFormatter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // getLabel dereferences this field, so injection must come before any label lookup.
    instance.context = contextProvider.get();
  }
}
