package unnamed;

/**
 * Network connectivity of the device as reported by {@link NetworkEvents}.
 */
public enum ConnectivityState {
    UNKNOWN,
    WIFI_CONNECTED,
    WIFI_CONNECTED_HAS_INTERNET,
    WIFI_CONNECTED_HAS_NO_INTERNET,
    MOBILE_CONNECTED,
    OFFLINE
}
