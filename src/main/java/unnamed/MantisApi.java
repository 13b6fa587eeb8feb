/*
 * Registers a device, sends notifications and logs out against the mantis service. Each method
 * reads the secret from SecurityStateManager, puts it with its own fields into a JSON body and
 * posts it. Each returns true only on a 200 reply. A 401 clears the secret first. After that 401,
 * or when no secure store exists, a successful reauthorization with the caller's token argument
 * makes the method call itself again with the same arguments.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.connection.APIs.exceptions.UnsupportedAppVersionException;
import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MantisApi {
    private final String tag = getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    private OkHttpClient client;
    private Reauthorizer reauthorizer;
    private SecurityStateManager tokenStore;
    private String registerUrl;
    private String notifyUrl;
    private String logoutUrl;

    public MantisApi(OkHttpClient client,
                     Reauthorizer reauthorizer,
                     SecurityStateManager tokenStore) {
        this.client = client;
        this.reauthorizer = reauthorizer;
        this.tokenStore = tokenStore;
        registerUrl = "https://api.backend.example:5291/api/mantis/v1/register";
        notifyUrl = "https://api.backend.example:5291/api/mantis/v1/notify";
        logoutUrl = "https://api.backend.example:5291/api/mantis/v1/logout";
    }

    /**
     * Sends the device id, the fixed type android and app version 70. A 426 throws
     * UnsupportedAppVersionException. A 500, network or JSON errors, other statuses and a failed
     * reauthorization all give false.
     */
    public boolean mantisRegister(String deviceIdentifier, String tok) throws UnsupportedAppVersionException {
        JSONObject in = new JSONObject();

        if (tokenStore.hasSecureStore()) {
            String token = tokenStore.getSecret();
            if (token != null) {
                int length = token.length();
                // A null secret or one of three characters or fewer returns false directly; unlike
                // a missing store, it does not trigger reauthorization.
                if (length > 3) {
                    try {
                        in.put("token", token);
                        in.put("deviceId", deviceIdentifier);
                        in.put("deviceType", "android");
                        // The version goes out as the integer 70; a 426 reply to it is mapped to
                        // UnsupportedAppVersionException below.
                        in.put("appVersion", 70);
                        String body = in.toString();

                        RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
                        Request request = new Request.Builder()
                                .url(registerUrl)
                                .post(requestBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        try {
                            // The body is read only to consume the response, since string() reads
                            // it fully and closes it; its content is ignored and read errors are
                            // swallowed.
                            response.body().string();
                        } catch (Exception e) { }

                        if (response.code() == 200) {
                            return true;
                        } else if (response.code() == 401) {
                            // The same device id and tok are passed to the retry. If
                            // reauthorization fails, control falls through to the final return
                            // false.
                            tokenStore.clearSecret();
                            if (reauthorizer.reauthorize(tok)) {
                                return mantisRegister(deviceIdentifier, tok);
                            }
                        } else if (response.code() == 426) {
                            throw new UnsupportedAppVersionException("Got 426 Upgrade Required from Mantis Register");
                        } else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in MantisApi.java, mantisRegister");
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } else {
            // With no secure store nothing is cleared; a successful reauthorization retries the
            // registration from the top.
            if (reauthorizer.reauthorize(tok)) {
                return mantisRegister(deviceIdentifier, tok);
            }
        }
        return false;
    }

    /**
     * Here token is only the reauthorization argument; myToken, the stored secret, is what the
     * server receives. Other outcomes give false, and unlike registration nothing throws for 426.
     */
    public boolean mantisNotify(Enum<?> callType, ArrayList<String> usernames, String token, String groupId, String groupName) {
        JSONObject in = new JSONObject();

        if(tokenStore.hasSecureStore() ) {
            String myToken = tokenStore.getSecret();
            if(myToken!=null) {
                int length = myToken.length();
                if (length > 3) {
                    try {
                        in.put("token", myToken);
                        // The enum's toString is sent, which is the constant's name unless that
                        // enum overrides it.
                        in.put("notificationType", callType.toString());
                        in.put("usernames", new JSONArray(usernames));
                        // The timestamp is taken on each attempt, so a retry after 401 sends a
                        // newer value than the first request.
                        in.put("timestamp", System.currentTimeMillis());
                        // Null group fields are sent as empty strings, because JSONObject.put with
                        // a null value would remove the key instead of sending it.
                        in.put("groupId", groupId != null ? groupId : "");
                        in.put("groupName", groupName != null ? groupName : "");
                        String body = in.toString();

                        RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
                        Request request = new Request.Builder()
                                .url(notifyUrl)
                                .post(requestBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        try {
                            response.body().string();
                        } catch (Exception e) { }

                        if (response.code() == 200) {
                            return true;
                        } else if (response.code() == 401) {
                            // Retries with the same five arguments once the secret is cleared and
                            // reauthorization succeeds.
                            tokenStore.clearSecret();
                            if(reauthorizer.reauthorize(token)) {
                                return mantisNotify(callType, usernames, token, groupId, groupName);
                            }
                        } else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in MantisApi.java, mantisNotify");
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        else {
            if(reauthorizer.reauthorize(token)) {
                return mantisNotify(callType, usernames, token, groupId, groupName);
            }
        }
        return false;
    }

    /**
     * Works like registration without the version field, so a 426 here is just another unhandled
     * status and yields false; no path throws.
     */
    public boolean mantisLogout(String deviceIdentifier, String tok) {
        JSONObject in = new JSONObject();

        if (tokenStore.hasSecureStore()) {
            String token = tokenStore.getSecret();
            if (token != null) {
                int length = token.length();
                if (length > 3) {
                    try {
                        in.put("token", token);
                        in.put("deviceId", deviceIdentifier);
                        in.put("deviceType", "android");
                        String body = in.toString();

                        RequestBody requestBody = RequestBody.create(BackupManager.jsonMediaType, body);
                        Request request = new Request.Builder()
                                .url(logoutUrl)
                                .post(requestBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        try {
                            response.body().string();
                        } catch (Exception e) { }

                        if (response.code() == 200) {
                            return true;
                        } else if (response.code() == 401) {
                            tokenStore.clearSecret();
                            if (reauthorizer.reauthorize(tok)) {
                                return mantisLogout(deviceIdentifier, tok);
                            }
                        } else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in MantisApi.java, mantisLogout");
                            return false;
                        }
                    } catch (JSONException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } else {
            if (reauthorizer.reauthorize(tok)) {
                return mantisLogout(deviceIdentifier, tok);
            }
        }
        return false;
    }
}
