/*
 * Fills the groupStore field of a MessageDatabaseHelper by calling provider.get() on each
 * injectMembers call, and rejects a null target with a NullPointerException before touching the
 * provider.
 */
package unnamed;

import javax.inject.Provider;

public final class DatabaseHelper_MembersInjector implements MembersInjector<MessageDatabaseHelper> {
  private final Provider<GroupStore> provider;

  public DatabaseHelper_MembersInjector(Provider<GroupStore> provider) {
    assert provider != null;
    this.provider = provider;
  }

  public static MembersInjector<MessageDatabaseHelper> create(Provider<GroupStore> provider) {
    return new DatabaseHelper_MembersInjector(provider);  }

  @Override
  public void injectMembers(MessageDatabaseHelper instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.groupStore = provider.get();
  }
}
