/*
 * Posts the stored token and a list of phone numbers to one fixed endpoint, and returns the
 * numbers the server lists in its ceerusNumbers array. The token comes from the
 * SecurityStateManager. When that store is missing, or the server answers 401, the Reauthorizer
 * logs the configured username in again and the method calls itself with the same numbers. The
 * retryingAfterUnauthorized field is the only state kept between calls. It limits the
 * reauthorize-and-retry after a 401 to one nested level. Network and JSON errors are caught, and
 * those paths end in null.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CeerusContactsApi
{
    private final String tag = this.getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Collaborators passed in by the constructor: the HTTP client that sends the request, the
     * reauthorizer used after a 401, the store that holds the token, and the settings that supply
     * the username.
     */
    private OkHttpClient client;
    private Reauthorizer accountManager;
    private com.mivetor.anchor.security.SecurityStateManager tokenStore;
    private SettingsStore config;

    private String turtleUrl;
    /**
     * True only while the nested retry after a 401 is running. A second 401 inside that retry
     * still clears the token, but it does not reach reauthorize again, so the retry goes one level
     * deep.
     */
    private boolean retryingAfterUnauthorized = false;

    public CeerusContactsApi(OkHttpClient client, Reauthorizer accountManager, com.mivetor.anchor.security.SecurityStateManager securityStore, SettingsStore configurator)
    {
        this.client = client;
        this.accountManager = accountManager;
        this.tokenStore = securityStore;
        this.config = configurator;

        // Fixed when the object is built. Every request from this class goes to this one URL.
        this.turtleUrl = "https://messaging.example:5291/api/turtle";
    }

    //Turtle API call
    public ArrayList<String> getCeerusContacts(ArrayList<String> numbers)
    {
        // Created before any checks, but filled in only when a usable token exists.
        JSONObject jsonPayload = new JSONObject();
        // With no secure store, nothing is sent: the else branch below tries to reauthorize and
        // then restarts the whole call.
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null)
            {
                Response response;
                String body;
                int code;
                try
                {
                    // A token of three characters or fewer counts as unusable. For example, a
                    // token "abc" skips the request entirely, and the method falls through to
                    // return null.
                    if (token.length() > 3)
                    {
                        jsonPayload.put("token", token);
                        // The array is built from the caller's list, so the numbers are sent in
                        // the caller's order.
                        jsonPayload.put("numbers", new JSONArray(numbers));
                        RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                        Request request = new Request.Builder()
                                .url(turtleUrl)
                                .post(formBody)
                                .build();

                        // A synchronous call that blocks the calling thread. An IOException from
                        // it lands in the empty catch below, and the method returns null.
                        response = client.newCall(request).execute();

                        try
                        {
                            // If reading the body fails, the method returns null at once, before
                            // the status code is looked at.
                            body = response.body().string();
                        } catch (Exception e)
                        {
                            return null;
                        }

                        //If the body has bad formatting, this will result in a JSONException thrown below
                        code = response.code();

                        // Only 200, 401 and 500 are handled. Any other status falls through to the
                        // final null.
                        if (code == 200)
                        {
                            org.json.JSONTokener jsonTokener = new org.json.JSONTokener(body);
                            org.json.JSONObject json = new org.json.JSONObject((String) jsonTokener.nextValue());
                            // A 200 reply whose JSON has no ceerusNumbers key also ends in null,
                            // not in an empty list.
                            if (json.has("ceerusNumbers"))
                            {
                                JSONArray ceerusContacts = json.getJSONArray("ceerusNumbers");
                                if (ceerusContacts != null)
                                {
                                    ArrayList<String> ceerusNumbers = new ArrayList<>();
                                    // Copies each array element as a string, keeping the server's
                                    // order.
                                    for (int i = 0; i < ceerusContacts.length(); i++)
                                    {
                                        ceerusNumbers.add(ceerusContacts.getString(i));
                                    }
                                    return ceerusNumbers;
                                }
                            }
                        }
                        else if (code == 401)
                        {
                            // The stored secret is cleared on every 401, even when no
                            // reauthorization follows.
                            tokenStore.clearSecret();
                            String username = config.getUsername();
                            // An empty username means there is no account to log in again, so the
                            // method ends in null.
                            if (!username.equals(""))
                            {
                                // The flag is tested first, so inside the retry a second 401 never
                                // calls reauthorize (short-circuit evaluation).
                                if (!retryingAfterUnauthorized && accountManager.reauthorize(username))
                                {
                                    retryingAfterUnauthorized = true;
                                    try
                                    {
                                        return getCeerusContacts(numbers);
                                    }
                                    finally
                                    {
                                        // Resets the flag even if the retry throws, so later
                                        // top-level calls can retry after a 401 again.
                                        retryingAfterUnauthorized = false;
                                    }
                                }
                            }
                        }
                        else if (code == 500)
                        {
                            // A 500 is only logged to Crashlytics; the method still returns null.
                            Crashlytics.log("Got response 500 in TurtleApi.java, getCeerusContacts");
                        }
                    }
                }
                catch (JSONException e)
                {
                }
                catch (IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                // If reauthorize returns true, the method starts over from the store check. If it
                // returns false, or the username is empty, the result is null.
                if (accountManager.reauthorize(username))
                {
                    return getCeerusContacts(numbers);
                }
            }
        }
        return null;
    }
}
