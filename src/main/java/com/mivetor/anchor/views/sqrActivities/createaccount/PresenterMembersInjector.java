package com.mivetor.anchor.views.sqrActivities.createaccount;

import unnamed.BackupManager;
import unnamed.sm;
import unnamed.vg;

/**
 * Handles dependency injection for {@link CreateAccountPresenterImpl} presenter.
 */
public final class PresenterMembersInjector implements sm {
    /**
     * Casts the instance, so anything other than a CreateAccountPresenterImpl throws
     * ClassCastException.
     */
    @Override
    public void injectMembers(Object instance) {
        injectMembers((CreateAccountPresenterImpl) instance);
    }

    public PresenterMembersInjector(vg<BackupManager> backupManagerProvider) {
        // Only checked when Java assertions are enabled. Otherwise a null argument fails later,
        // inside injectMembers().
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
    }

    public static sm<CreateAccountPresenterImpl> create(vg<BackupManager> backupManagerProvider) {
        return new PresenterMembersInjector(backupManagerProvider);
    }

    public void injectMembers(CreateAccountPresenterImpl presenter) {
        if (presenter == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Calls b() anew for each presenter and writes the result straight into the
            // package-visible field.
            presenter.backupManager = this.backupManagerProvider.b();
        }
    }

    private final vg<BackupManager> backupManagerProvider;
}
