/*
 * Prints a user and host as a sip:user@host string.
 */
package unnamed;

public class SipAddress {

    private String user;
    private String host;

    public SipAddress() {

    }

    @Override
    public String toString() {
        return "sip:" + user + "@" + host;
    }
}
