package unnamed;

import android.content.Context;

import com.mivetor.anchor.connection.APIs.exceptions.BackupNotFoundException;
import com.mivetor.anchor.connection.APIs.exceptions.GroupOwnerCheckFailedException;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.connection.APIs.exceptions.UnsupportedAppVersionException;
import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The app's entry to the REST back end. It builds the one HTTP client and the Reauthorizer that
 * all Api classes share, and offers their calls under the names the app uses:
 * <ul>
 * <li>sign-up: checkPhoneNumber, createPersonalAccount, createBusinessAccount, verifySms;</li>
 * <li>session: requestToken, fetchEndpoints (PlanktonApi), registerToken and unregisterToken of
 * the push token (MantisApi);</li>
 * <li>notifications to other users (MantisApi), licence check (LobsterApi), service status
 * (SonarApi), database backup (StellatusApi), contact filter (CeerusContactsApi) and group
 * registry (GroupApiClient).</li>
 * </ul>
 * Every call blocks on the network, so callers run them off the main thread. The host names are
 * fixed in the Api classes and in ACCOUNT_URL below.
 */
public class BackupManager {
    /** Body type of every JSON request. */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /** Body type of the database file in a backup upload. */
    public static final MediaType binaryMediaType = MediaType.parse("application/octet-stream");

    /** Base of the account calls (sign-up here, the token in Reauthorizer). */
    static final String ACCOUNT_URL = "https://api.backend.example:5291/api/account/v1";

    /**
     * What a notification to other users is about. The name is sent as the notificationType, and
     * the receiving device reads it back from the push.
     */
    public enum CallLogKind {
        CALL, VIDEO_CALL, MISSED_CALL, GROUP_MESSAGE, ADDED_TO_GROUP, GROUP_SUBJECT_CHANGED, USER_LEFT_GROUP, KICKED_FROM_GROUP
    }

    /**
     * A request to other users' devices; the name is sent as the notificationType.
     */
    public enum RequestType {
        MESSAGE
    }

    // Injected by BackupManagerMembersInjector
    SecurityStateManager securityStateManager;
    SettingsStore settingsStore;
    MessagingController messagingController;
    CallLogger callLogger;

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final OkHttpClient client;
    private final Reauthorizer reauthorizer;
    private final MantisApi mantisApi;
    private final LobsterApi lobsterApi;
    private final SonarApi sonarApi;
    private final StellatusApi stellatusApi;
    private final PlanktonApi planktonApi;
    private final CeerusContactsApi contactsApi;
    private final GroupApiClient groupApi;

    public BackupManager(Context context) {
        // Injection comes first: every Api below is built with the injected stores.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        client = new OkHttpClient();
        reauthorizer = new Reauthorizer(client, securityStateManager);

        mantisApi = new MantisApi(client, reauthorizer, securityStateManager);
        lobsterApi = new LobsterApi(client, reauthorizer, securityStateManager);
        sonarApi = new SonarApi(client, reauthorizer, securityStateManager, settingsStore);
        stellatusApi = new StellatusApi(context, client, reauthorizer, securityStateManager, messagingController, callLogger);
        planktonApi = new PlanktonApi(client, reauthorizer, settingsStore);
        contactsApi = new CeerusContactsApi(client, reauthorizer, securityStateManager, settingsStore);
        groupApi = new GroupApiClient(client, reauthorizer, securityStateManager, settingsStore);
    }

    /**
     * Reads a JSON answer. The back end sends the object either as it is or as a JSON string that
     * holds the object's text.
     *
     * @return the object, or null if the body holds none
     */
    static JSONObject parseJson(String body) throws JSONException {
        if (body == null) {
            return null;
        }
        Object value = new JSONTokener(body).nextValue();
        if (value instanceof String) {
            value = new JSONTokener((String) value).nextValue();
        }
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Posts a JSON object to an account path.
     *
     * @return the answer object if the server answered 200, else null (also when it could not be
     * reached or the answer could not be read)
     */
    private JSONObject postAccount(String path, JSONObject in) {
        try {
            Request request = new Request.Builder()
                    .url(ACCOUNT_URL + path)
                    .post(RequestBody.create(jsonMediaType, in.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            String body = response.body().string();

            if (response.code() == 200) {
                return parseJson(body);
            }
            logger.info(tag, path + " answered " + response.code());
        } catch (IOException | JSONException e) {
            logger.info(tag, path + " failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * A JSON object of the given keys and values; values that are null are left out.
     */
    private static JSONObject jsonOf(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
            // put only throws for a null key, and the keys here are literals.
        }
        return json;
    }

    // region Sign-up

    /**
     * Asks whether the number can open an account: 0 = no account exists, 1 = a business
     * account was prepared for the number, 2 or 3 = other states the server reports.
     *
     * @return the state, or null if the server gave none
     */
    public Integer checkPhoneNumber(String phoneNumber) {
        JSONObject out = postAccount("/checkPhoneNumber", jsonOf("phoneNumber", phoneNumber));
        try {
            return out != null && out.has("result") ? Integer.valueOf(out.getString("result")) : null;
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Checks the code the server sent to the number by SMS.
     */
    public Boolean verifySms(String phoneNumber, String code) {
        JSONObject out = postAccount("/verifySms", jsonOf("phoneNumber", phoneNumber, "code", code));
        return out != null && "true".equals(out.optString("verified"));
    }

    public Boolean createPersonalAccount(String firstName, String lastName, String phoneNumber, String password, String email) {
        JSONObject out = postAccount("/createPersonalAccount", jsonOf("firstName", firstName, "lastName", lastName,
                "phoneNumber", phoneNumber, "password", password, "email", email));
        return out != null && "true".equals(out.optString("created"));
    }

    public Boolean createBusinessAccount(String firstName, String lastName, String companyName, String phoneNumber, String password, String email) {
        JSONObject out = postAccount("/createBusinessAccount", jsonOf("firstName", firstName, "lastName", lastName,
                "company", companyName, "phoneNumber", phoneNumber, "password", password, "email", email));
        return out != null && "true".equals(out.optString("created"));
    }

    // endregion

    // region Session

    /**
     * Gets a token for the credentials and caches it when the security store is open.
     *
     * @return the token, or null if the credentials were refused or the server was not reached
     */
    public String requestToken(String username, String password) {
        return reauthorizer.requestToken(username, password);
    }

    /**
     * Whether the back end refused the credentials of the last token request (a wrong password),
     * as opposed to not answering.
     */
    public boolean credentialsRefused() {
        return reauthorizer.wereCredentialsRefused();
    }

    /**
     * Fetches the service addresses (XMPP, SIP, TURN, KMS, gateway) for the account and saves them
     * in the settings.
     */
    public void fetchEndpoints(String username, String password) {
        planktonApi.fetchEndpoints(username, password);
    }

    /**
     * Registers the device's push token for the user.
     *
     * @throws UnsupportedAppVersionException if the back end no longer accepts this app version
     */
    public boolean registerToken(String pushToken, String username) throws UnsupportedAppVersionException {
        return mantisApi.mantisRegister(pushToken, username);
    }

    public boolean unregisterToken(String pushToken, String username) {
        return mantisApi.mantisLogout(pushToken, username);
    }

    // endregion

    // region Notifications, licence and service state

    /**
     * Tells the receivers' devices about a call (CALL, VIDEO_CALL, MISSED_CALL). The sender is
     * known to the server from the token, and the notify request has no field for the caller's
     * call id, so only the saved user (for re-authorisation), the name and the body are passed on.
     */
    public boolean sendCallEvent(CallLogKind kind, ArrayList<String> receivers, String caller, String callerName, String body) {
        return mantisApi.mantisNotify(kind, receivers, settingsStore.getUsername(), callerName, body);
    }

    /**
     * Asks the receivers' devices to come online for a request of the given type (a MESSAGE
     * waiting for them).
     */
    public boolean sendRequest(RequestType type, ArrayList<String> receivers, String username, String groupId, String groupName) {
        return mantisApi.mantisNotify(type, receivers, username, groupId, groupName);
    }

    /**
     * Tells the users' devices about a group change of the given kind.
     */
    public boolean sendGroupNotification(CallLogKind kind, ArrayList<String> usernames, String username, String groupId, String groupName) {
        return mantisApi.mantisNotify(kind, usernames, username, groupId, groupName);
    }

    /**
     * Whether the user's subscription is paid.
     */
    public boolean isUserPaying(String username) throws RequestFailedException {
        return lobsterApi.isUserPaying(username);
    }

    /**
     * Which back-end services are running, or null if the status could not be had.
     */
    public PermissionState checkPermissions() {
        return sonarApi.getMonitStatus();
    }

    // endregion

    // region Database backup

    public boolean backupDatabase(String username) {
        return stellatusApi.backupDatabase(username);
    }

    public boolean restoreDatabase(String username) throws BackupNotFoundException {
        return stellatusApi.restoreDatabase(username);
    }

    public boolean backupExists(String username) throws RequestFailedException {
        return stellatusApi.backupExists(username);
    }

    // endregion

    // region Contacts and groups

    /**
     * Keeps the numbers that have an account, or null on failure.
     */
    public ArrayList<String> filter(ArrayList<String> numbers) {
        return contactsApi.getCeerusContacts(numbers);
    }

    public boolean registerGroup(String groupId, ArrayList<String> members) {
        return groupApi.createGroup(groupId, members);
    }

    public boolean addInvitees(String groupId, ArrayList<String> members) {
        return groupApi.inviteUsers(groupId, members);
    }

    public boolean canKickMember(String groupId, String member) {
        return groupApi.kickUser(groupId, member);
    }

    public ArrayList<String> getGroupIds() {
        return groupApi.getJoinedGroups();
    }

    public ArrayList<String> getGroupMembers(String groupId) {
        return groupApi.getMembers(groupId);
    }

    /**
     * Leaves the group on the group registry (XMPPChatManager.leaveRoom goes on only if it did).
     */
    public boolean isOwner(String groupId) {
        return groupApi.leaveGroup(groupId);
    }

    /**
     * The group store keeps ownership in its "muted" flag (set for groups this user created), so
     * this is the ownership check that reports a failed check to the caller.
     */
    public boolean isGroupMuted(String groupId) throws GroupOwnerCheckFailedException {
        return groupApi.isGroupOwner(groupId);
    }

    // endregion
}
