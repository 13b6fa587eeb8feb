/*
 * Saves a contact off the main thread and reports to a weakly held callback. onPreExecute tells
 * the callback the save has started, doInBackground runs saveContact, and onPostExecute passes the
 * result with the name, phone and contact id. A non-null id updates that contact; a null id adds a
 * new one, and the new id is what the callback then receives.
 */
package com.mivetor.anchor.views.contactdetails;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import unnamed.ComponentHolder;
import unnamed.ContactManager;

public class SaveContactTask extends AsyncTask<Void, Void, Boolean> {

    ContactManager contactService;

    private Context context;
    /**
     * Weak, so a pending save does not keep the callback's owner alive. If the owner has been
     * collected, both notifications are skipped.
     */
    private WeakReference<ContactDetailsCallback> callback;

    private Long contactId;
    private String name;
    private String phone;
    private byte[] photo;

    public SaveContactTask(Context context, Long contactId, String name, String phone, byte[] photo, ContactDetailsCallback callback) {
        // Must run before saveContact, because only injection sets contactService.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        this.context = context;

        this.contactId = contactId;
        this.name = name;
        this.phone = phone;
        this.photo = photo;

        this.callback = new WeakReference<>(callback);
    }

    @Override
    protected void onPreExecute() {
        ContactDetailsCallback callback = this.callback.get();
        if (callback != null) {
            callback.onSaveStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return this.saveContact();
    }

    protected Boolean saveContact() {

        boolean result = false;

        // Missing input returns false without touching contactService. contactId stays as it was
        // given, so the callback receives it unchanged.
        if (context == null || name == null || phone == null) {
            return false;
        }

        if (contactId != null) {

            // After a successful update the task waits half a second, then saves and reloads. The
            // add path does neither save nor reload.
            result = contactService.updateContact(context, contactId, name, phone, photo);

            if (result) {

                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }

                contactService.saveContacts();
                contactService.reload();
            }

        } else {

            // Overwrites the field, so notifyResult reports the new id, or null when adding failed
            // (in which case result stays false).
            contactId = contactService.addContact(context, name, phone, photo);

            if (contactId != null) {
                result = true;
            }

            if (result) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    protected void notifyResult(Boolean result) {
        ContactDetailsCallback callback = this.callback.get();
        if (callback != null) {
            callback.onSaveFinished(result, name, phone, contactId);
        }
    }
}
