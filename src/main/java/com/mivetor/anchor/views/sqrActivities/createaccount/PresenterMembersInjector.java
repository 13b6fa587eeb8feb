/*
 * Sets the backupManager field of a CreateAccountPresenterImpl from a Provider, calling the
 * provider's get() on each injection.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import unnamed.BackupManager;
import unnamed.MembersInjector;
import javax.inject.Provider;

/**
 * Handles dependency injection for {@link CreateAccountPresenterImpl} presenter.
 */
public final class PresenterMembersInjector implements MembersInjector {
    @Override
    public void injectMembers(Object instance) {
        // Casts the untyped argument, so passing any other type throws ClassCastException.
        injectMembers((CreateAccountPresenterImpl) instance);
    }

    public PresenterMembersInjector(Provider<BackupManager> backupManagerProvider) {
        // Checked only when assertions are enabled at run time; otherwise a null provider fails
        // later, in injectMembers.
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
    }

    public static MembersInjector<CreateAccountPresenterImpl> create(Provider<BackupManager> backupManagerProvider) {
        return new PresenterMembersInjector(backupManagerProvider);
    }

    public void injectMembers(CreateAccountPresenterImpl presenter) {
        if (presenter == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            presenter.backupManager = this.backupManagerProvider.get();
        }
    }

    private final Provider<BackupManager> backupManagerProvider;
}
