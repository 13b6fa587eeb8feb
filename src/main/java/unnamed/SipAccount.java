/*
 * Holds one SIP user's name, display name, domain and password and builds JAIN SIP headers and a
 * URI from them. It implements UserCredentials, so the NIST client-auth utilities can read the
 * user name, domain and password. The From header carries the stored tag, while the To header gets
 * no tag.
 */
package unnamed;

import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;

import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.text.ParseException;

public class SipAccount implements UserCredentials {

    private String userName, displayName, sipDomain;
    private char[] password;

    /**
     * Tag placed on every From header built by toFromHeader.
     */
    private String fromTag;

    private String label;

    public SipAccount() {

    }

    public SipAccount(String userName, String displayName, String sipDomain, char[] password, String label, String fromTag) {
        this.userName = userName;
        this.displayName = displayName;
        this.sipDomain = sipDomain;
        // The char array is kept by reference and is not copied.
        this.password = password;
        this.label = label;
        this.fromTag = fromTag;
    }

    public FromHeader toFromHeader(AddressFactory addressFactory, HeaderFactory headerFactory) throws ParseException {
        // Both headers wrap the same user@domain SIP URI with the display name set.
        Address address = addressFactory.createAddress(addressFactory.createSipURI(userName, sipDomain));
        address.setDisplayName(displayName);
        return headerFactory.createFromHeader(address, fromTag);
    }

    public ToHeader toToHeader(AddressFactory addressFactory, HeaderFactory headerFactory) throws ParseException {
        Address address = addressFactory.createAddress(addressFactory.createSipURI(userName, sipDomain));
        address.setDisplayName(displayName);
        return headerFactory.createToHeader(address, null);
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getSipDomain() {
        return sipDomain;
    }

    @Override
    public String getPassword() {
        // A new String is built from the char array on each call.
        return String.valueOf(password);
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Builds the URI directly; if the domain fails to parse, the host stays unset and the user is
     * still applied.
     */
    public SipUri getSipUri() {
        SipUri sipUri = new SipUri();
        try {
            sipUri.setHost(sipDomain);
        } catch (ParseException e) {
        }
        sipUri.setUser(userName);

        return sipUri;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return userName + "@" + sipDomain;
    }

}
