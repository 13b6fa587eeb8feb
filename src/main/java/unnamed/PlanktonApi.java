/*
 * Fetches the addresses of the backend services after login and saves them in SettingsStore.
 * fetchEndpoints gets a token from Reauthorizer.requestToken with the user's credentials, wraps it
 * in a JSON body and hands it to postJson. The parsed reply goes to applyEndpoints, which copies
 * it into settings. Failures are logged through android.util.Log and not thrown, so callers learn
 * the outcome only from the settings themselves.
 */
package unnamed;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlanktonApi {
    private final String tokenKey = "token";
    private final String turnKey = "turn";
    private final String kmsKey = "kms";
    private final String sipKey = "sip";
    private final String xmppKey = "xmpp";
    private final String xmppDomainKey = "xmpp_domain";
    private final String gatewayKey = "gateway";
    private final String certificateIdKey = "certificate_id";
    private final String tag = "PlanktonApi";
    private final String baseUrl;
    private final OkHttpClient client;
    private final Reauthorizer reauthorizer;
    private final SettingsStore settings;

    public PlanktonApi(OkHttpClient client, Reauthorizer reauthorizer, SettingsStore settings) {
        this.client = client;
        this.reauthorizer = reauthorizer;
        this.settings = settings;
        this.baseUrl = "https://api.backend.example:5291/api/plankton/v1";
    }

    public void fetchEndpoints(String username, String password) {
        // No token means no request, and the stored endpoints keep their previous values.
        String token = this.reauthorizer.requestToken(username, password);
        if (token != null) {
            JSONObject in = new JSONObject();
            putJsonValue(tokenKey, token, in);
            JSONObject endpoints = postJson(in, baseUrl + "/endpoints");
            applyEndpoints(endpoints);
        }
    }

    private void applyEndpoints(JSONObject endpoints) {
       // A null here means the request or parsing failed, so nothing is changed.
       if(endpoints != null) {
           try {
               // All values are read before any setter runs, so a missing key throws JSONException
               // before settings change and nothing is partly updated.
               String turn = (String) endpoints.get(turnKey);
               String kms = (String) endpoints.get(kmsKey);
               String sip = (String) endpoints.get(sipKey);
               String xmpp = (String) endpoints.get(xmppKey);
               String xmppDomain = (String) endpoints.get(xmppDomainKey);
               String gateway = (String) endpoints.get(gatewayKey);
               // certificate_id arrives as a numeric string, for example "42", and is stored as
               // Integer 42.
               Integer certificateId = Integer.valueOf((String) endpoints.get(certificateIdKey));
               this.settings.setTurnUrl(turn);
               this.settings.setKmsUrl(kms);
               this.settings.setSipUrl(sip);
               this.settings.setXmppUrl(xmpp);
               this.settings.setXmppDomain(xmppDomain);
               this.settings.setGatewayUrl(gateway);
               this.settings.setCertificateId(certificateId);
           }
           catch (JSONException e) {
               Log.e(this.tag, "Error getting data from JSON", e);
           }
       }
    }

    private void putJsonValue(String key, String value, JSONObject json) {
        try {
            // A failed put is only logged, and the object is then sent without that key.
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(this.tag, "Error while putting values into JSON", e);
        }
    }

    private JSONObject postJson(JSONObject in, String url) {
        try {
            String body = in.toString();
            RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            // The status code is not looked at. Whatever body returns goes through the same
            // two-step decode: first a JSON string, then the object text inside it.
            String s = response.body().string();
            s = (String) new JSONTokener(s).nextValue();
            return new JSONObject(s);
        } catch (IOException e) {
            Log.e(this.tag, "Error while making network request", e);
        } catch (JSONException e) {
            Log.e(this.tag, "Creating JSON error", e);
        }
        // Null signals any network or JSON failure to the caller.
        return null;
    }
}
