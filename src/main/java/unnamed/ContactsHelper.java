package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The phone's address book, read and written through ContactsContract. Every number handed out
 * is normalized with normalizePhoneNumber, so it matches the numbers used by messaging and calls.
 * Reads use the injected application context; writes use the context the caller passes.
 */
public class ContactsHelper
{
    private final String tag = this.getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    @Inject
    Context context;

    public ContactsHelper()
    {
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    // <editor-fold defaultstate="collapsed" desc="Reads">

    /**
     * All phone numbers in the address book, keyed by normalized number, one Contact per number.
     * The user's own number is left out. When two contacts share a number, the first one in
     * display-name order is kept. Without permission or provider the map is empty.
     */
    public Map<String, Contact> getPhoneContacts(Contact user)
    {
        Map<String, Contact> contacts = new HashMap<>();
        String ownNumber = (user != null) ? normalizePhoneNumber(user.getNumber()) : null;

        String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI};
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null,
                    Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String number = normalizePhoneNumber(cursor.getString(1));
                    if (number.isEmpty() || number.equals(ownNumber) || contacts.containsKey(number))
                    {
                        continue;
                    }
                    contacts.put(number, buildContact(cursor.getString(0), number, cursor.getString(2)));
                }
            }
        }
        catch (SecurityException e)
        {
            logger.error(tag, "getPhoneContacts: no permission to read contacts");
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return contacts;
    }

    /**
     * The address book entry holding this number, or null when there is none.
     */
    public Contact findContactByNumber(String number)
    {
        String normalized = normalizePhoneNumber(number);
        if (normalized.isEmpty())
        {
            return null;
        }

        Contact contact = null;
        String[] projection = {PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.PHOTO_URI};
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(phoneLookupUri(normalized), projection, null, null, null);
            if (cursor != null)
            {
                // The lookup matches loosely, so only a row whose normalized number is the same counts.
                while (contact == null && cursor.moveToNext())
                {
                    if (normalized.equals(normalizePhoneNumber(cursor.getString(1))))
                    {
                        contact = buildContact(cursor.getString(0), normalized, cursor.getString(2));
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            logger.error(tag, "findContactByNumber: no permission to read contacts");
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return contact;
    }

    /**
     * The contact id of the address book entry holding this number, or null when there is none.
     */
    public Long lookupContactId(String number)
    {
        String normalized = normalizePhoneNumber(number);
        if (normalized.isEmpty())
        {
            return null;
        }

        Long contactId = null;
        String[] projection = {PhoneLookup._ID, PhoneLookup.NUMBER};
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(phoneLookupUri(normalized), projection, null, null, null);
            if (cursor != null)
            {
                while (contactId == null && cursor.moveToNext())
                {
                    if (normalized.equals(normalizePhoneNumber(cursor.getString(1))))
                    {
                        contactId = cursor.getLong(0);
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            logger.error(tag, "lookupContactId: no permission to read contacts");
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return contactId;
    }

    /**
     * The device owner as a Contact with the given user number. Its name and photo come from the
     * profile card; without one the given name is used. Never null.
     */
    public Contact getProfileContact(String user, String name)
    {
        String displayName = null;
        String photoUri = null;

        String[] projection = {ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI};
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                displayName = cursor.getString(0);
                photoUri = cursor.getString(1);
            }
        }
        catch (SecurityException e)
        {
            logger.error(tag, "getProfileContact: no permission to read the profile");
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        Contact contact = new Contact((displayName != null && !displayName.isEmpty()) ? displayName : name,
                normalizePhoneNumber(user));
        contact.setPhotoUri(photoUri);
        return contact;
    }

    /**
     * Strips spaces, dashes, dots and brackets and turns a UK international prefix (0044, +44 or
     * 44) into the national 0, the same form UriPair.getNumber gives for SIP addresses. For
     * example "+44 (7700) 900-123" becomes "07700900123". Null gives an empty string.
     */
    public String normalizePhoneNumber(String number)
    {
        if (number == null)
        {
            return "";
        }

        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && digits.length() == 0))
            {
                digits.append(c);
            }
        }

        String normalized = digits.toString();
        if (normalized.startsWith("0044"))
        {
            normalized = "0" + normalized.substring(4);
        }
        else if (normalized.startsWith("+44"))
        {
            normalized = "0" + normalized.substring(3);
        }
        else if (normalized.startsWith("44"))
        {
            normalized = "0" + normalized.substring(2);
        }
        return normalized;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Writes">

    /**
     * Adds a contact with a name, a mobile number and, when given, a JPEG photo.
     *
     * @return the new contact id, or null when the address book refused the insert
     */
    public Long createContact(Context context, String name, String number, byte[] photo)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        if (photo != null)
        {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, photo)
                    .build());
        }

        try
        {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            if (results.length > 0 && results[0].uri != null)
            {
                return getContactIdOfRawContact(context.getContentResolver(), ContentUris.parseId(results[0].uri));
            }
        }
        catch (Exception e)
        {
            logger.error(tag, "createContact failed: " + e);
        }
        return null;
    }

    /**
     * Sets the name of the contact and makes sure it holds the number: if none of its numbers
     * is already the same, its primary (else first) number is replaced. A photo, when given,
     * replaces the current one; null leaves the photo as it is.
     *
     * @return true when the address book took the changes
     */
    public boolean updateContact(Context context, Long contactId, String name, String number, byte[] photo)
    {
        if (contactId == null)
        {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        try
        {
            Long rawContactId = getRawContactId(resolver, contactId);
            if (rawContactId == null)
            {
                return false;
            }

            ContentValues nameValues = new ContentValues();
            nameValues.put(StructuredName.DISPLAY_NAME, name);
            putDataRow(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, nameValues, null);

            if (!hasNumber(resolver, contactId, number))
            {
                ContentValues phoneValues = new ContentValues();
                phoneValues.put(Phone.NUMBER, number);
                Long phoneRowId = getPrimaryPhoneRowId(resolver, rawContactId);
                if (phoneRowId == null)
                {
                    phoneValues.put(Phone.TYPE, Phone.TYPE_MOBILE);
                }
                putDataRow(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, phoneValues, phoneRowId);
            }

            if (photo != null)
            {
                ContentValues photoValues = new ContentValues();
                photoValues.put(Photo.PHOTO, photo);
                putDataRow(resolver, rawContactId, Photo.CONTENT_ITEM_TYPE, photoValues, null);
            }
            return true;
        }
        catch (Exception e)
        {
            logger.error(tag, "updateContact failed: " + e);
            return false;
        }
    }

    /**
     * Deletes the whole address book entry that holds this number.
     *
     * @return true when an entry was deleted
     */
    public boolean deleteContact(Context context, String number)
    {
        Long contactId = lookupContactId(number);
        if (contactId == null)
        {
            return false;
        }

        try
        {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            return context.getContentResolver().delete(uri, null, null) > 0;
        }
        catch (Exception e)
        {
            logger.error(tag, "deleteContact failed: " + e);
            return false;
        }
    }

    /**
     * Deletes the photo rows of every raw contact of the contact; the contact itself stays.
     *
     * @return true when a photo was removed
     */
    public boolean removePhoto(Context context, Long contactId)
    {
        if (contactId == null)
        {
            return false;
        }

        try
        {
            int deleted = context.getContentResolver().delete(Data.CONTENT_URI,
                    Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE});
            return deleted > 0;
        }
        catch (Exception e)
        {
            logger.error(tag, "removePhoto failed: " + e);
            return false;
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private">

    /**
     * The display name falls back to the number, so a contact always has a first letter.
     */
    private Contact buildContact(String displayName, String number, String photoUri)
    {
        Contact contact = new Contact((displayName != null && !displayName.isEmpty()) ? displayName : number, number);
        contact.setPhotoUri(photoUri);
        return contact;
    }

    private Uri phoneLookupUri(String number)
    {
        return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }

    private Long getRawContactId(ContentResolver resolver, long contactId)
    {
        return queryFirstLong(resolver, RawContacts.CONTENT_URI, RawContacts._ID,
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
    }

    private Long getContactIdOfRawContact(ContentResolver resolver, long rawContactId)
    {
        return queryFirstLong(resolver, RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
                RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
    }

    private Long getPrimaryPhoneRowId(ContentResolver resolver, long rawContactId)
    {
        return queryFirstLong(resolver, Data.CONTENT_URI, Data._ID,
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawContactId), Phone.CONTENT_ITEM_TYPE},
                Data.IS_SUPER_PRIMARY + " DESC, " + Data.IS_PRIMARY + " DESC, " + Data._ID + " ASC");
    }

    private boolean hasNumber(ContentResolver resolver, long contactId, String number)
    {
        String normalized = normalizePhoneNumber(number);
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        if (cursor == null)
        {
            return false;
        }
        try
        {
            while (cursor.moveToNext())
            {
                if (normalized.equals(normalizePhoneNumber(cursor.getString(0))))
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Updates the data row with the given id, or else the raw contact's first row of the mime
     * type; inserts a new row when there is none.
     */
    private void putDataRow(ContentResolver resolver, long rawContactId, String mimeType, ContentValues values, Long rowId)
    {
        if (rowId == null)
        {
            rowId = queryFirstLong(resolver, Data.CONTENT_URI, Data._ID,
                    Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(rawContactId), mimeType}, Data._ID + " ASC");
        }

        if (rowId != null)
        {
            resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, rowId), values, null, null);
        }
        else
        {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, mimeType);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    private Long queryFirstLong(ContentResolver resolver, Uri uri, String column, String selection, String[] args, String sortOrder)
    {
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, sortOrder);
        if (cursor == null)
        {
            return null;
        }
        try
        {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getLong(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    // </editor-fold>
}
