/*
 * Fills a ChatMessage's package-private contactManager and context fields from two providers,
 * fetching a fresh value from each on every injection. create is a static factory that does the
 * same as the constructor.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

public final class ChatMessageMembersInjector implements MembersInjector<ChatMessage> {
    private final Provider<ContactManager> contactManagerProvider;
    private final Provider<Context> contextProvider;

    @Override
    public void injectMembers(ChatMessage instance) {
        injectFields(instance);
    }


    public ChatMessageMembersInjector(Provider<ContactManager> contactManagerProvider, Provider<Context> contextProvider) {
        // These asserts only run when the runtime enables assertions. Otherwise null providers are
        // accepted and fail later, when injectFields calls get.
        assert contactManagerProvider != null;
        this.contactManagerProvider = contactManagerProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public static MembersInjector<ChatMessage> create(Provider<ContactManager> contactManagerProvider, Provider<Context> contextProvider) {
        return new ChatMessageMembersInjector(contactManagerProvider, contextProvider);
    }


    public void injectFields(ChatMessage instance) {
        if (instance == null) {
            // A null target fails fast with a descriptive message, before either provider is asked
            // for a value.
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.contactManager = this.contactManagerProvider.get();
            instance.context = this.contextProvider.get();
        }
    }
}
