package com.mivetor.anchor.connection.APIs.exceptions;

/**
 * Group owner check failed
 */
public class GroupOwnerCheckFailedException extends Exception {
    // Constructor
    public GroupOwnerCheckFailedException(String reason) {
        // A checked exception. The reason string becomes the getMessage() text.
        super(reason);
    }
}
