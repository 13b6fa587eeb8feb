package com.mivetor.anchor.connection;

import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.SettingsStore;

/**
 * Logs an account in through ConnectionManager on the thread that runs it (ConnectionService
 * starts one per log-in). ServiceCallMembersInjector fills the fields.
 */
public class AccountLoginTask implements Runnable {
    ConnectionManager connectionManager;
    ContactManager contactManager;
    SettingsStore accountStore;

    private final String username;
    private final String password;

    public AccountLoginTask(String username, String password) {
        ComponentHolder.INSTANCE.getComponent().inject(this);

        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        // Contacts loaded for the saved account must not show under another account.
        if (contactManager.isConnected() && !username.equals(accountStore.getUsername())) {
            contactManager.reset();
        }

        connectionManager.startSession(username, password);
    }
}
