/*
 * Checked exception whose message is this class's simple name, a colon and a space, then the given
 * text.
 */
package com.mivetor.anchor.messagingPresence.exception;

public class ContactManagerException extends Exception {

    private static final String logTag = ContactManagerException.class.getSimpleName();

    public ContactManagerException(String msg){

        super(logTag + ": "+msg);

    }


}
