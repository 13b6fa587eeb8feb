/*
 * Stores one provider per service for ContactsFragment. When injectMembers runs, it reads each
 * provider once and writes the result into the fragment field named after that provider.
 */
package com.mivetor.anchor.views.fragments;

import javax.inject.Provider;

import unnamed.BackupManager;
import unnamed.ContactManager;
import unnamed.MembersInjector;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

/**
 * Fills ContactsFragment's four services. The parameters come in the order DaggerAppComponent passes
 * them.
 */
public final class ContactsFragmentMembersInjector implements MembersInjector<ContactsFragment> {
    private final Provider<ContactManager> contactRepositoryProvider;
    private final Provider<PresenceCoordinator> contactsPresenterProvider;
    private final Provider<BackupManager> subscriptionCheckerProvider;
    private final Provider<SettingsStore> userSessionProvider;

    public ContactsFragmentMembersInjector(
            Provider<ContactManager> contactRepositoryProvider,
            Provider<PresenceCoordinator> contactsPresenterProvider,
            Provider<BackupManager> subscriptionCheckerProvider,
            Provider<SettingsStore> userSessionProvider) {
        // These checks run only when Java assertions are enabled. Otherwise a null provider is
        // kept and only fails, with a NullPointerException, when injectMembers calls it.
        assert contactRepositoryProvider != null;
        this.contactRepositoryProvider = contactRepositoryProvider;
        assert contactsPresenterProvider != null;
        this.contactsPresenterProvider = contactsPresenterProvider;
        assert subscriptionCheckerProvider != null;
        this.subscriptionCheckerProvider = subscriptionCheckerProvider;
        assert userSessionProvider != null;
        this.userSessionProvider = userSessionProvider;
    }

    public static MembersInjector<ContactsFragment> create(
            Provider<ContactManager> contactRepositoryProvider,
            Provider<PresenceCoordinator> contactsPresenterProvider,
            Provider<BackupManager> subscriptionCheckerProvider,
            Provider<SettingsStore> userSessionProvider) {
        // The four parameter types all differ, so a call with the providers out of order does not
        // compile.
        return new ContactsFragmentMembersInjector(contactRepositoryProvider, contactsPresenterProvider,
                subscriptionCheckerProvider, userSessionProvider);
    }

    @Override
    public void injectMembers(ContactsFragment instance) {
        // Null is rejected with a message before any provider is read.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // No value is cached here. Each injection calls get again and overwrites the four fields,
        // so what a second injection receives depends only on the providers.
        instance.contactRepository = contactRepositoryProvider.get();
        instance.contactsPresenter = contactsPresenterProvider.get();
        instance.subscriptionChecker = subscriptionCheckerProvider.get();
        instance.userSession = userSessionProvider.get();
    }
}
