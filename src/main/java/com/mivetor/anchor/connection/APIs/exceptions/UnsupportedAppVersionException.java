package com.mivetor.anchor.connection.APIs.exceptions;

/**
 * Unsupported app version
 */
public class UnsupportedAppVersionException extends Exception {
    /**
     * Unsupported app version
     * @param reason reason
     */
    public UnsupportedAppVersionException(String reason) {
        // A checked exception. The reason string becomes the getMessage() text.
        super(reason);
    }
}
