/*
 * Asks the backend whether the current user has paid. isUserPaying reads the secret held by
 * SecurityStateManager and posts it as a JSON body. It then turns the HTTP status and reply into a
 * boolean or a RequestFailedException. When the secure store is missing, or the server answers
 * 401, it calls the Reauthorizer. If that succeeds, it repeats the whole request by calling
 * itself, so each retry reads the secret afresh.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class LobsterApi {
    private final String tag = getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    private OkHttpClient client;
    private Reauthorizer reauthorizer;
    private SecurityStateManager tokenStore;
    private String apiUrl;

    public LobsterApi(OkHttpClient client,
                      Reauthorizer reauthorizer,
                      SecurityStateManager tokenStore) {
        this.client = client;
        this.reauthorizer = reauthorizer;
        this.tokenStore = tokenStore;
        apiUrl = "https://api.backend.example:5291/api/lobster/v1";
    }

    /**
     * The tok argument never reaches the server; it is only handed to reauthorize, while the
     * request body carries the stored secret.
     */
    public boolean isUserPaying(String tok) throws RequestFailedException {
        JSONObject in = new JSONObject();
        JSONObject out;
        boolean result = false;

        if (this.tokenStore.hasSecureStore()) {
            String token = this.tokenStore.getSecret();
            if (token != null) {
                int length = token.length();
                // A secret of three characters or fewer is treated like a missing one and fails at
                // once, without trying to reauthorize.
                if (length > 3) {
                    try {
                        in.put("token", token);
                        String body = in.toString();

                        RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
                        Request request = new Request.Builder()
                                .url(this.apiUrl)
                                .post(requestBody)
                                .build();
                        Response response = this.client.newCall(request).execute();
                        String s = null;
                        try {
                            // Reading the body in its own try keeps a read failure from escaping;
                            // s then stays null, which fails a 200 reply below and is ignored for
                            // every other status.
                            s = response.body().string();
                        } catch (Exception e) { }

                        if (response.code() == 200) {
                            if (s == null) { throw new RequestFailedException("isUserPaying failed"); }
                            // The reply is decoded twice, because the body is a JSON string
                            // literal whose text is the object. For example, a body that is the
                            // quoted string "{\"paymentSuccessful\":\"1\"}" first becomes the text
                            // {"paymentSuccessful":"1"}, and only then an object.
                            s = (String)new JSONTokener(s).nextValue();
                            out = new JSONObject(s);
                            if (out.has("paymentSuccessful")) {
                                String status = out.getString("paymentSuccessful");
                                // Only the exact string "1" means paying; "0", "true" or any other
                                // value gives false rather than an error.
                                result = status.equals("1");
                            }
                            else {
                                throw new RequestFailedException("isUserPaying failed");
                            }
                        }
                        else if (response.code() == 401) {
                            // The stored secret is cleared before reauthorizing, so the recursive
                            // call rereads the store; a failed reauthorization throws.
                            this.tokenStore.clearSecret();
                            if(this.reauthorizer.reauthorize(tok)) {
                                result = isUserPaying(tok);
                            }
                            else {
                                throw new RequestFailedException("isUserPaying failed");
                            }
                        }
                        else if (response.code() == 404) {
                            // A 404 is reported as a paying user, not as a failure.
                            result = true;
                        }
                        else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in LobsterApi.java, isUserPaying");
                            throw new RequestFailedException("isUserPaying failed");
                        }
                        else {
                            throw new RequestFailedException("isUserPaying failed");
                        }
                    } catch (JSONException e) {
                        // JSON and network errors are both reported as RequestFailedException, so
                        // callers handle a single exception type.
                        throw new RequestFailedException("isUserPaying failed");
                    } catch (IOException e) {
                        throw new RequestFailedException("isUserPaying failed");
                    }
                }
                else {
                    throw new RequestFailedException("isUserPaying failed");
                }
            }
            else {
                throw new RequestFailedException("isUserPaying failed");
            }
        }
        else {
            if(this.reauthorizer.reauthorize(tok)) {
                result = isUserPaying(tok);
            }
            else {
                throw new RequestFailedException("isUserPaying failed");
            }
        }
        return result;
    }
}
