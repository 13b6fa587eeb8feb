/*
 * Stores two string lists, preferred contacts and system contacts, in a private preferences file
 * for each SIP domain. Each list is saved as one string joined with a fixed separator and split on
 * that separator when read.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactPrefs {

    private SharedPreferences prefs;

    public ContactPrefs(Context context, String sipDomain) {
        // Each domain gets its own file, so the lists of different accounts stay apart.
        prefs = context.getSharedPreferences("sharedPrefsContacts_" + sipDomain, Context.MODE_PRIVATE);
    }

    public void savePreferredContacts(ArrayList<String> contactsToSave) {
        // Only the preferred list is deduplicated before it is saved.
        contactsToSave = ContactListUtils.removeDuplicates(contactsToSave);
        putList("preferredContacts", contactsToSave);
    }

    public ArrayList<String> getPreferredContacts() {
        return getList("preferredContacts");
    }

    public void saveSystemContacts(ArrayList<String> contactsToSave) {
        putList("systemContacts", contactsToSave);
    }

    public ArrayList<String> getSystemContacts() {
        return getList("systemContacts");
    }

    private void putList(String key, ArrayList<String> array) {
        SharedPreferences.Editor edit = prefs.edit();
        // apply writes in the background; an element that contains the separator comes back split
        // into several elements.
        edit.putString(key, TextUtils.join("\u201a\u2017\u201a", array.toArray()));
        edit.apply();
    }

    private ArrayList<String> getList(String key) {
        // A missing key reads as an empty string, which TextUtils.split turns into an empty array,
        // so the result is an empty, mutable list rather than null.
        String[] stringArray = TextUtils.split(prefs.getString(key, ""), "\u201a\u2017\u201a");
        return new ArrayList<>(Arrays.asList(stringArray));
    }

}
