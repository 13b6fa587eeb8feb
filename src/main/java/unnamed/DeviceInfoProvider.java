package unnamed;

import java.util.Map;

/**
 * An interface implemented by objects that provide device info.
 */
public interface DeviceInfoProvider {

    /**
     * Returns a set of identifiers that is intended to provide information about the device.
     *
     * @return A map with identifier types as keys and identifiers as values.
     */
    Map<DeviceIdentifiers.DeviceIdentifierType, String> getDeviceIdentifiers();
}
