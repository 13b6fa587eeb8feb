/*
 * Wraps one app-wide SharedPreferences file that holds the signed-in username, push and
 * notification settings, server addresses and per-user flags. Per-user entries share the file by
 * appending the username to the key, for example disclaimerVersion_ plus the username, or a
 * tutorial type's name plus an underscore and the username. Most writes use apply, which returns
 * at once and saves in the background. The writers that return boolean use commit, which saves
 * synchronously and reports success. When a key is absent, getters fall back to defaults such as
 * an empty string, false or 0.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivetor.anchor.views.helpers.TutorialOverlay.TutorialType;

public class SettingsStore {

    private SharedPreferences preferences;

    public SettingsStore(Context context) {
        // Mode 0 is private mode. The file name has no user suffix, so keys without a username
        // apply to whichever account is signed in.
        preferences = context.getSharedPreferences("sharedPreferencesFile", 0);
    }

    public void setUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean("notificationsEnabled", enabled).apply();
    }

    public void setPushRegToken(String token) {
        preferences.edit().putString("pushRegToken", token).apply();
    }

    public void setDisclaimerVersion(String username) {
        // The stored value is always 2; the parameter only chooses the key. isDisclaimerOutdated
        // compares against the same 2, so both numbers must change together.
        preferences.edit().putInt("disclaimerVersion_"+username, 2).apply();
    }

    public boolean setPasswordRequired(String username, boolean requirePassword) {
        // Committed synchronously so the caller learns whether the write succeeded.
        return preferences.edit().putBoolean("passwordRequired_"+username, requirePassword).commit();
    }

    public void setSetupStepDone(TutorialType setupStep, String username) {
        // The key is the enum constant's name, an underscore and the username. Renaming a
        // TutorialType constant would leave its stored flags under a key that is no longer read.
        preferences.edit().putBoolean(setupStep.name()+"_"+username,true).apply();
    }

    public void setSpecialCasesDialogShown(boolean specialCasesDialogShown) {
        preferences.edit().putBoolean("specialCasesDialogShown", specialCasesDialogShown).apply();
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public boolean isNotificationsEnabled() {
        // Defaults to true, so notifications count as on until they are explicitly turned off.
        return preferences.getBoolean("notificationsEnabled", true);
    }

    public String getPushRegToken() {
        return preferences.getString("pushRegToken", "");
    }

    public boolean hasUsername() {
        // Checks only that the key is present, so a stored empty username still counts.
        return preferences.contains("username");
    }

    public boolean hasPushRegToken() {
        return preferences.contains("pushRegToken");
    }

    /**
     * Has the terms and conditions been updated?
     * @param username Username to check whether terms and conditions have been updated for.
     */
    public boolean isDisclaimerOutdated(String username) {
        // A missing key reads as -1, so a user with no stored version counts as outdated, as does
        // any stored value below 2.
        return preferences.getInt("disclaimerVersion_"+username,-1) < 2;
    }

    public boolean hasPasswordRequired(String username) {
        // Tells whether a choice was ever saved. isPasswordRequired cannot tell this, because it
        // returns false both when the key is unset and when it is set to false.
        return preferences.contains("passwordRequired_"+username);
    }

    public boolean isPasswordRequired(String username) {
        return preferences.getBoolean("passwordRequired_"+username, false);
    }

    public boolean hasSetupStepDone(TutorialType setupStep, String username) {
        // Reads the value rather than checking presence, because resetSetupSteps writes false
        // instead of removing keys.
        return preferences.getBoolean(setupStep.name()+"_"+username, false);
    }

    @Deprecated
    public boolean hasPinEntered(String username) {
        // Only presence decides the result; the stored value is never read.
        return preferences.contains("pinEntered_"+username);
    }

    @Deprecated
    public boolean hasKeyMaterialSetup(String username) {
        // Only presence decides the result; the stored value is never read.
        return preferences.contains("keyMaterialAndCredentialsSetup_"+username);
    }

    public boolean isSpecialCasesDialogShown() {
        return preferences.getBoolean("specialCasesDialogShown",false);
    }

    public boolean clearUsername() {
        return preferences.edit().remove("username").commit();
    }

    public boolean clearPushRegToken() {
        return preferences.edit().remove("pushRegToken").commit();
    }

    /**
     * Writes false for every TutorialType through one editor, so all of this user's flags change
     * in a single apply.
     */
    public void resetSetupSteps(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        for (TutorialType setupStep : TutorialType.values()) {
            editor.putBoolean(setupStep.name()+"_"+username, false);
        }
        editor.apply();
    }

    @Deprecated
    public boolean clearPinEntered(String username) {
        return preferences.edit().remove("pinEntered_"+username).commit();
    }

    @Deprecated
    public boolean clearKeyMaterialSetup(String username) {
        return preferences.edit().remove("keyMaterialAndCredentialsSetup_"+username).commit();
    }

    public void clearSpecialCasesDialogShown() {
        preferences.edit().remove("specialCasesDialogShown").apply();
    }

    public void setSipUrl(String sipUrl) {
        preferences.edit().putString("sipUrl", sipUrl).apply();
    }

    public String getSipUrl() {
        return preferences.getString("sipUrl", "");
    }

    public void setKmsUrl(String kmsUrl) {
        preferences.edit().putString("kmsUrl", kmsUrl).apply();
    }

    public String getKmsUrl() {
        return preferences.getString("kmsUrl", "");
    }

    public void setTurnUrl(String turnUrl) {
        preferences.edit().putString("turnUrl", turnUrl).apply();
    }

    public String getTurnUrl() {
        return preferences.getString("turnUrl", "");
    }

    public void setXmppUrl(String xmppUrl) {
        preferences.edit().putString("xmppUrl", xmppUrl).apply();
    }

    public String getXmppUrl() {
        return preferences.getString("xmppUrl", "");
    }

    public void setXmppDomain(String xmppDomain) {
        preferences.edit().putString("xmppDomain", xmppDomain).apply();
    }

    public String getXmppDomain() {
        return preferences.getString("xmppDomain", "");
    }

    public void setGatewayUrl(String gatewayUrl) {
        preferences.edit().putString("gatewayUrl", gatewayUrl).apply();
    }

    public String getGatewayUrl() {
        return preferences.getString("gatewayUrl", "");
    }

    public void setCertificateId(int certificateId) {
        preferences.edit().putInt("certificateId", certificateId).apply();
    }

    public int getCertificateId() {
        // Returns 0 when no certificate ID has been stored.
        return preferences.getInt("certificateId", 0);
    }

    public boolean isPostQuantumModeEnabled() {
        // Returns false when the key is absent.
        return preferences.getBoolean("postQuantumModeEnabled",false);
    }

    public void setUserWasLoggedIn(boolean userWasLoggedIn) {
        preferences.edit().putBoolean("userWasLoggedIn", userWasLoggedIn).apply();
    }

}
