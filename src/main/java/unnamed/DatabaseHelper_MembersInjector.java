package unnamed;

/**
 * Fills the groupStore field of the helper from the given provider.
 */
public final class DatabaseHelper_MembersInjector implements sm<MessageDatabaseHelper> {
  private final vg<GroupStore> provider;

  public DatabaseHelper_MembersInjector(vg<GroupStore> provider) {
    assert provider != null;
    this.provider = provider;
  }

  public static sm<MessageDatabaseHelper> create(vg<GroupStore> provider) {
    return new DatabaseHelper_MembersInjector(provider);  }

  @Override
  public void injectMembers(MessageDatabaseHelper instance) {
    // A null target fails here with a clear message.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.groupStore = provider.b();
  }
}
