package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (the system's ContactsProvider2 behind the
 * "com.android.contacts" authority), which Robolectric doesn't have. It keeps the address book in
 * an in-memory SQLite database for the life of the app process: raw contacts, each its own
 * contact (contact id = raw contact id, no aggregation), and their data rows (name, phone, photo).
 * <p/>
 * It answers only what the app's ContactsHelper asks, with ContactsContract's column names:
 * <ul>
 * <li>query data/phones, data, raw_contacts (selection, arguments and sort order as given);</li>
 * <li>query phone_lookup/NUMBER: the phone rows whose number matches loosely, as Android matches
 * them (the last 7 dialable digits, or the whole number when shorter);</li>
 * <li>query profile: no profile card (no rows);</li>
 * <li>insert raw_contacts and data (also through applyBatch), update data/ID, delete contacts/ID
 * (the contact with all its rows) and data with a selection;</li>
 * <li>open contacts/ID/photo: the contact's photo bytes, the photo_uri the rows carry.</li>
 * </ul>
 * Tests register it for the authority (TestCeerusApplication); the app's manifest doesn't name it.
 */
public class ContactsProvider2 extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int DATA_ID = 3;
    private static final int PHONES = 4;
    private static final int PHONE_LOOKUP = 5;
    private static final int CONTACT_ID = 6;
    private static final int CONTACT_PHOTO = 7;
    private static final int PROFILE = 8;

    /** Android matches numbers by their last 7 digits at least (PhoneNumberUtils' MIN_MATCH). */
    private static final int MIN_MATCH = 7;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(ContactsContract.AUTHORITY, "profile", PROFILE);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0" + columns + ", data15 BLOB)");
        // Each data row with its contact's id, display name (the name row, else the first number,
        // as Android falls back) and photo_uri (set while the contact has a photo).
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                + " COALESCE((SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id"
                + "   AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY n._id LIMIT 1),"
                + "  (SELECT p.data1 FROM data p WHERE p.raw_contact_id = data.raw_contact_id"
                + "   AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' ORDER BY p._id LIMIT 1)) AS display_name,"
                + " CASE WHEN EXISTS (SELECT 1 FROM data f WHERE f.raw_contact_id = data.raw_contact_id"
                + "   AND f.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND f.data15 IS NOT NULL)"
                + "  THEN '" + ContactsContract.Contacts.CONTENT_URI + "/' || raw_contacts.contact_id || '/photo'"
                + "  END AS photo_uri"
                + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("view_data", projection, and("mimetype = ?", selection),
                        prepend(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            case PROFILE:
                return new MatrixCursor(projection != null ? projection : new String[]{ContactsContract.Profile.DISPLAY_NAME});
            default:
                throw new IllegalArgumentException("Unsupported query: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", "account_type", values != null ? values : new ContentValues());
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                long id = db.insertOrThrow("data", null, values);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unsupported insert: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != DATA_ID) {
            throw new IllegalArgumentException("Unsupported update: " + uri);
        }
        return db.update("data", values, and("_id = ?", selection),
                prepend(uri.getLastPathSegment(), selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case CONTACT_ID: {
                String[] id = {uri.getLastPathSegment()};
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
                return db.delete("raw_contacts", "contact_id = ?", id) > 0 ? 1 : 0;
            }
            case DATA:
                return db.delete("data", "_id IN (SELECT _id FROM view_data"
                        + (selection != null ? " WHERE " + selection : "") + ")", selectionArgs);
            default:
                throw new IllegalArgumentException("Unsupported delete: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The contact's photo, copied to a file in the cache folder that the caller reads.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException("Unsupported file: " + uri);
        }
        String contactId = uri.getPathSegments().get(1);
        byte[] photo = null;
        try (Cursor cursor = db.query("view_data", new String[]{"data15"}, "contact_id = ? AND mimetype = ?",
                new String[]{contactId, Photo.CONTENT_ITEM_TYPE}, null, null, "_id")) {
            while (photo == null && cursor.moveToNext()) {
                photo = cursor.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo: " + uri);
        }
        try {
            File file = File.createTempFile("contact-photo-" + contactId + "-", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /**
     * Every phone row whose number matches the looked-up one, with the PhoneLookup columns asked
     * for: _id (the contact's id), display_name, number, photo_uri.
     */
    private Cursor phoneLookup(String number, String[] projection) {
        String[] columns = projection != null ? projection
                : new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.PHOTO_URI};
        MatrixCursor result = new MatrixCursor(columns);
        try (Cursor cursor = db.query("view_data", new String[]{"contact_id", "display_name", "data1", "photo_uri"},
                "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                if (!numbersMatch(number, cursor.getString(2))) {
                    continue;
                }
                List<Object> row = new ArrayList<>();
                for (String column : columns) {
                    switch (column) {
                        case ContactsContract.PhoneLookup._ID:
                            row.add(cursor.getLong(0));
                            break;
                        case ContactsContract.PhoneLookup.DISPLAY_NAME:
                            row.add(cursor.getString(1));
                            break;
                        case ContactsContract.PhoneLookup.NUMBER:
                            row.add(cursor.getString(2));
                            break;
                        case ContactsContract.PhoneLookup.PHOTO_URI:
                            row.add(cursor.getString(3));
                            break;
                        default:
                            row.add(null);
                    }
                }
                result.addRow(row);
            }
        }
        return result;
    }

    private static boolean numbersMatch(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.isEmpty() || y.isEmpty()) {
            return false;
        }
        int n = Math.min(MIN_MATCH, Math.min(x.length(), y.length()));
        if (Math.min(x.length(), y.length()) < MIN_MATCH) {
            return x.equals(y);
        }
        return x.substring(x.length() - n).equals(y.substring(y.length() - n));
    }

    private static String digits(String number) {
        StringBuilder digits = new StringBuilder();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                if (Character.isDigit(number.charAt(i))) {
                    digits.append(number.charAt(i));
                }
            }
        }
        return digits.toString();
    }

    private static String and(String clause, String selection) {
        return (selection == null || selection.isEmpty()) ? clause : clause + " AND (" + selection + ")";
    }

    private static String[] prepend(String value, String[] args) {
        String[] all = new String[(args != null ? args.length : 0) + 1];
        all[0] = value;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }
}
