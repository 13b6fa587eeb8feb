/*
 * Keeps one local/remote ICE transport address pair for each call ID, stored as a two-element
 * vector with local first. Putting a pair for a call ID that is already present replaces the
 * earlier pair.
 */
package unnamed;

import java.util.HashMap;
import java.util.Vector;

import org.ice4j.TransportAddress;

public class TransportPairMap {

    private HashMap<String, Vector<TransportAddress>> callPairs = new HashMap<>();

    public TransportPairMap() {

    }

    public void putCandidatePair(String callID, TransportAddress localTransportAddress, TransportAddress remoteTransportAddress) {
        Vector<TransportAddress> transportAddressVector = new Vector<>(2);
        transportAddressVector.add(localTransportAddress);
        transportAddressVector.add(remoteTransportAddress);
        callPairs.put(callID, transportAddressVector);
    }



}
