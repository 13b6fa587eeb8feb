package com.mivetor.anchor.connection.APIs.exceptions;

/**
 * Request failed
 */
public class RequestFailedException extends Exception {
    /**
     * Request failed
     * @param reason reason
     */
    public RequestFailedException(String reason) {
        // A checked exception. The reason string becomes the getMessage() text.
        super(reason);
    }
}
