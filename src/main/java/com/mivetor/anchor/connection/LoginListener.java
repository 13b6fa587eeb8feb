package com.mivetor.anchor.connection;

/**
 * Outcome of a log-in that a screen started (LoginActivity), set through
 * ConnectionManager.setCallbacks. The order is: onConnected once the messaging server accepted
 * the credentials; the screen then opens the account's stores and calls
 * ConnectionManager.register, which ends in onRegistered and onLoginSucceeded, or in one of the
 * failures. Calls may come from any thread.
 */
public interface LoginListener {
    /** The messaging server accepted the credentials. */
    void onConnected();

    /** The messaging server could not be reached. */
    void onServerUnreachable();

    /** The credentials were refused. */
    void onAuthenticationFailed();

    /** The back end no longer accepts this app version. */
    void onUpdateRequired();

    /** Registration is taking longer than usual; it goes on. */
    void onSlowRegistration();

    /** Registration did not finish in time and was given up. */
    void onRegistrationTimeout();

    /** The registrar or the key server refused the registration. */
    void onRegistrationFailed();

    /** The registration could not be sent or was not accepted for this account. */
    void onUnableToRegister();

    /** The call registration succeeded; onLoginSucceeded follows. */
    void onRegistered();

    /** The account is logged in and registered. */
    void onLoginSucceeded();
}
