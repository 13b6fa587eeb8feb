/*
 * Checks whether four backend services are up and reports them as a PermissionState, or null when
 * no status could be had. getMonitStatus gets a fresh secret through loadToken and posts it. For
 * each of turn, kms, sip and xmpp it records true only when the reported status is one of
 * runningStatuses. A 401 clears the secret and, after reauthorizing the saved username, reruns the
 * whole check. Other failures, including JSON and network errors, are swallowed and yield null.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SonarApi {
    private final String tag = getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();
    /**
     * Matches are exact and case-sensitive: "Running" counts as up, while "running" or "Online"
     * count as down.
     */
    private final ArrayList<String> runningStatuses = new ArrayList<String>(Arrays.asList("Running", "Online with all services"));

    private OkHttpClient client;
    private Reauthorizer reauthorizer;
    private SecurityStateManager tokenStore;
    private SettingsStore settings;
    private String sonarUrl;

    public SonarApi(OkHttpClient client,
                    Reauthorizer reauthorizer,
                    SecurityStateManager tokenStore,
                    SettingsStore settings) {
        this.client = client;
        this.reauthorizer = reauthorizer;
        this.tokenStore = tokenStore;
        this.settings = settings;
        sonarUrl = "https://api.backend.example:5291/api/sonar/v1";
    }

    public PermissionState getMonitStatus() {
        JSONObject in = new JSONObject();
        JSONObject out;
        PermissionState permissions = null;

        String token = loadToken();
        if (token != null) {
            int length = token.length();
            if (length > 3) {
                try {
                    in.put("token", token);
                    String body = in.toString();

                    RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
                    Request request = new Request.Builder()
                            .url(sonarUrl)
                            .post(requestBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    String s = null;
                    try {
                        s = response.body().string();
                    } catch (Exception e) {
                        // A body that cannot be read ends the call with null.
                        return permissions;
                    }

                    if (response.code() == 200) {
                        s = (String)new JSONTokener(s).nextValue();
                        out = new JSONObject(s);

                        // All four keys must be present; if any is missing, a 200 reply still
                        // returns null rather than a partial state.
                        if (out.has("turn") && out.has("kms") &&
                                out.has("sip") && out.has("xmpp")) {
                            boolean turn = this.runningStatuses.contains(out.getString("turn"));
                            boolean kms = this.runningStatuses.contains(out.getString("kms"));
                            boolean sip = this.runningStatuses.contains(out.getString("sip"));
                            boolean xmpp = this.runningStatuses.contains(out.getString("xmpp"));

                            permissions = new PermissionState(turn, kms, sip, xmpp);
                        }
                    }
                    else if (response.code() == 401) {
                        tokenStore.clearSecret();
                        String username = this.settings.getUsername();
                        // With no saved username there is no one to reauthorize, so the 401 ends
                        // with null.
                        if (!username.equals("")) {
                            if(reauthorizer.reauthorize(username)) {
                                // The retry goes through loadToken again, so the saved user is
                                // reauthorized a second time before the new request.
                                return getMonitStatus();
                            }
                        }
                    }
                    else if (response.code() == 500) {
                        Crashlytics.log("Got response 500 in SonarApi.java, getMonitStatus");
                    }
                } catch (JSONException e) {

                } catch (IOException e) { }
            }
        }
        return permissions;
    }

    // Reauthorizes the saved user, then returns the current token
    private String loadToken() {
        String savedUsername = this.settings.getUsername();
        // The result of reauthorize is ignored; the secret is read either way. It may be null,
        // which makes getMonitStatus return null.
        this.reauthorizer.reauthorize(savedUsername);

        return this.tokenStore.getSecret();
    }
}
