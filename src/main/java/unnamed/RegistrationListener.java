package unnamed;

/**
 * Outcome of a SIP registration. SipManager calls these on a thread of their own.
 */
public interface RegistrationListener
{
    /**
     * The registrar accepted the REGISTER.
     */
    void onRegistered();

    /**
     * The registrar kept asking for credentials until the retries ran out.
     */
    void onAuthenticationFailed();

    /**
     * 403 for the REGISTER.
     */
    void onRegistrationForbidden();

    /**
     * 606 Not Acceptable: the account may not use this service.
     */
    void onSessionNotAcceptable();
}
