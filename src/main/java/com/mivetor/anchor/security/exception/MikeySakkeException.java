package com.mivetor.anchor.security.exception;

/**
 * Thrown by KeyManager when a MIKEY-SAKKE step (key material setup, module setup, message
 * creation or validation) fails. The message says which step and why.
 */
public class MikeySakkeException extends Exception {
    public MikeySakkeException(String message) {
        super(message);
    }
}
