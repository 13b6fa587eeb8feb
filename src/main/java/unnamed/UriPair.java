/*
 * Pairs two SIP URIs that are identified by the first one alone, since equals and hashCode look
 * only at it, and getNumber takes a dialable number from it.
 */
package unnamed;

import javax.sip.address.URI;

public class UriPair {

    private final URI firstUri;
    private final URI secondUri;

    public UriPair(URI firstUri, URI secondUri) {
        this.firstUri = firstUri;
        this.secondUri = secondUri;
    }

    /**
     * Keeps the part before '@', then rewrites the listed prefixes, so sip:+441234@h becomes 01234
     * and sip:bob@h becomes bob.
     */
    public String getNumber() {
        String rawName = firstUri.toString().split("@")[0];
        String number = rawName.replace("sip:0044", "0")
                .replace("sip:+44", "0")
                .replace("sip:44", "0")
                .replace("sip:", "");
        return number;
    }

    private URI getFirstUri() {
        return firstUri;
    }

    public URI getSecondUri() {
        return secondUri;
    }


    @Override
    public boolean equals(Object other) {
        return other != null && this.firstUri.equals(((UriPair) other).getFirstUri());
    }

    @Override
    public int hashCode() {
        return firstUri.hashCode();
    }
}
