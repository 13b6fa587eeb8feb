/*
 * Receives the start and the outcome of a contact save, with the saved values.
 */
package com.mivetor.anchor.views.contactdetails;

interface ContactDetailsCallback {

    public void onSaveStarted();
    public void onSaveFinished(boolean result, String name, String phone, Long contactId);
}
