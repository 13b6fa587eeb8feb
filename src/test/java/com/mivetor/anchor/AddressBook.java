package com.mivetor.anchor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The phone's address book as the user fills it with the phone's own contacts app: plain
 * ContactsContract writes and reads (the provider is the stand-in TestCeerusApplication registers).
 */
final class AddressBook {

    private AddressBook() {
    }

    /** Adds a contact with a name, a mobile number and, when given, a photo; returns its id. */
    static long add(String name, String number, byte[] photo) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (photo != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        try {
            return ContentUris.parseId(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the contact that has this number, as the phone's contacts app does. */
    static void delete(String number) {
        try (Cursor c = resolver().query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID}, Phone.NUMBER + "=?",
                new String[]{number}, null)) {
            c.moveToFirst();
            resolver().delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)), null, null);
        }
    }

    /** "name|number|has photo" of every phone row, in name order. */
    static ArrayList<String> rows() {
        ArrayList<String> rows = new ArrayList<>();
        try (Cursor c = resolver().query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI},
                null, null, Phone.DISPLAY_NAME)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + (c.getString(2) != null));
            }
        }
        return rows;
    }

    /** The contact's photo bytes, or null. */
    static byte[] photo(long contactId) {
        try (Cursor c = resolver().query(Data.CONTENT_URI, new String[]{Photo.PHOTO},
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /** A small JPEG of one colour. */
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static boolean isJpeg(byte[] bytes) {
        return bytes != null && bytes.length > 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
