package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores credentials, token and PIN in per-user shared preferences.
 */
public class SecureStore {

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();
    private SharedPreferences preferences = null;

    /**
     * SecureStore constructor.
     * @param context Application context.
     */
    public SecureStore(Context context, String username) {
        // Each username has its own secure preferences file.
        preferences = context.getSharedPreferences("securePreferencesFile_"+username, 0);
    }

    /**
     * Stores user credentials.
     * @param password User's credential to store.
     * @param CK The CK to store.
     * @param IK The IK to store.
     * @return Returns boolean result of creds saving.
     */
    public boolean saveCredentials(String password, String CK, String IK) {
        HashMap<String, String> credentialsMap = new HashMap<String, String>();
        credentialsMap.put("password", password);
        credentialsMap.put("CK", CK);
        credentialsMap.put("IK", IK);
        // All three values are written in one edit and committed, so the result reflects whether
        // the write succeeded.
        return storeValues(credentialsMap, true);
    }

    public boolean saveAquariusToken(String aquariusToken) {
        HashMap<String, String> aquariusTokenMap = new HashMap<String, String>();
        aquariusTokenMap.put("aquariusToken", aquariusToken);
        // Applied asynchronously, so this returns true before the value reaches disk.
        return storeValues(aquariusTokenMap, false);
    }

    /**
     * Stores user's PIN.
     * @param pin User's PIN to store.
     * @param salt The salt to store.
     * @return Returns boolean result of PIN saving.
     */
    public boolean savePin(String pin, String salt) {

        HashMap<String, String> pinMap = new HashMap<String, String>();
        pinMap.put("pin", pin);
        pinMap.put("salt", salt);
        // PIN and salt are written in one committed edit, so they are stored together.
        return storeValues(pinMap, true);

    }

    /**
     * Getter method for stored password.
     * @return User's password.
     */
    public String getPassword() {
        return preferences.getString("password", "");
    }

    public String getAquariusToken() {
        return preferences.getString("aquariusToken", "");
    }

    /**
     * Getter method for stored CK.
     * @return CK.
     */
    public String getCK() {
        return preferences.getString("CK", "");
    }

    /**
     * Getter method for stored IK.
     * @return IK.
     */
    public String getIK() {
        return preferences.getString("IK", "");
    }

    /**
     * Getter method for stored PIN.
     * @return User's PIN.
     */
    public String getPin() {
        return preferences.getString("pin", "");
    }

    /**
     * Getter method for the salt.
     * @return Salt.
     */
    public String getSalt() {
        return preferences.getString("salt", "");
    }

    /**
     * Checks if user credentials exist
     * @return Result of whether or not credentials are stored
     */
    public boolean hasCredentials() {
        // All three keys must be present; a partial set counts as having no credentials.
        return (preferences.contains("password") &&
                preferences.contains("CK") &&
                preferences.contains("IK"));
    }

    public boolean hasAquariusToken() {
        return preferences.contains("aquariusToken");
    }

    /**
     * Checks if user PIN exists
     * @return Result of whether or not a PIN is stored.
     */
    public boolean hasPin() {
        // Needs both the PIN and the salt.
        return (preferences.contains("pin") && preferences.contains("salt"));
    }

    /**
     * Removes credentials from shared preferences
     * @return Result of removal.
     */
    public boolean clearCredentials() {
        return preferences.edit().remove("password").remove("CK")
                .remove("IK").commit();
    }

    public boolean clearAquariusToken() {
        return preferences.edit().remove("aquariusToken").commit();
    }

    public boolean clearPin() {
        return preferences.edit().remove("pin").remove("salt")
                .commit();
    }

    /**
     * Private method to actually put values into the sharedpreferences.
     * @param valuesMap Map of keys and values to add to shared preferences.
     * @param commit If the changes should be committed synchronously (otherwise they are applied asynchronously)
     * @return Returns true if commit returns true.
     */
    private boolean storeValues(HashMap<String, String> valuesMap, boolean commit) {
        // Any exception while editing is logged to Crashlytics and reported as false.
        boolean success;
        try {
            SharedPreferences.Editor editor = preferences.edit();

            for (Map.Entry<String, String> entry : valuesMap.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            if (commit) {
                success = editor.commit();
            } else {
                editor.apply();
                // apply() returns no result, so success is assumed.
                success = true;
            }
        } catch (Exception ex) {
            if (ex != null) {
                Crashlytics.logException(ex);
            }
            success = false;
        }
        return success;
    }

}
