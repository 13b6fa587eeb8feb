/*
 * Checked exception that prefixes its message with the class's simple name, e.g.
 * "SipWrapperException: timeout".
 */
package com.mivetor.anchor.sip.exception;

public class SipWrapperException extends Exception {

    private static final String tag = SipWrapperException.class.getSimpleName();

    public SipWrapperException(final String message) {
        super(tag + ": " + message);
    }
}
