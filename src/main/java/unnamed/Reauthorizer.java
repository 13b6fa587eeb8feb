package unnamed;

import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets API tokens for the REST classes. A token is requested with the user's name and password
 * and cached (encrypted under the password) in the SecurityStateManager, where the Api classes
 * read it with getSecret(). On a 401 they drop the cached token and call reauthorize(username),
 * which requests a new one with the stored password, and then retry.
 */
class Reauthorizer {
    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Every Api class retries after a successful reauthorization without a limit of its own, so a
     * server that keeps refusing fresh tokens would make them loop. At most this many
     * reauthorizations succeed within REAUTHORIZE_WINDOW_MS; further ones are refused.
     */
    private static final int MAX_REAUTHORIZATIONS = 3;
    private static final long REAUTHORIZE_WINDOW_MS = 10000L;

    private final OkHttpClient client;
    private final SecurityStateManager tokenStore;
    private final String tokenUrl;
    private final Deque<Long> recentReauthorizations = new ArrayDeque<>();
    /** The last token request was answered 401 or 403: the credentials, not the network, failed. */
    private volatile boolean credentialsRefused = false;

    public Reauthorizer(OkHttpClient client, SecurityStateManager tokenStore) {
        this.client = client;
        this.tokenStore = tokenStore;
        tokenUrl = BackupManager.ACCOUNT_URL + "/token";
    }

    /**
     * Requests a new token for the user and caches it under the password (only possible while the
     * SecurityStateManager is open for the user).
     *
     * @return the token, or null if the server refused the credentials or could not be reached
     */
    public String requestToken(String username, String password) {
        if (username == null || username.equals("") || password == null || password.equals("")) {
            return null;
        }
        credentialsRefused = false;

        try {
            JSONObject in = new JSONObject();
            in.put("username", username);
            in.put("password", password);

            Request request = new Request.Builder()
                    .url(tokenUrl)
                    .post(RequestBody.create(BackupManager.jsonMediaType, in.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            String body = response.body().string();

            if (response.code() == 200) {
                JSONObject out = BackupManager.parseJson(body);
                String token = out != null ? out.optString("token", null) : null;
                // The Api classes treat a token of 3 characters or fewer as no token.
                if (token != null && token.length() > 3) {
                    tokenStore.storeSecret(token, password);
                    return token;
                }
            } else {
                logger.info(tag, "Token request refused: " + response.code());
                credentialsRefused = response.code() == 401 || response.code() == 403;
            }
        } catch (JSONException | IOException e) {
            logger.info(tag, "Token request failed: " + e.getMessage());
        }

        return null;
    }

    /**
     * Whether the back end refused the credentials of the last token request (wrong user name or
     * password, or a number not yet verified), as opposed to not answering.
     */
    public boolean wereCredentialsRefused() {
        return credentialsRefused;
    }

    /**
     * Gets and caches a fresh token for the user with the stored password.
     *
     * @return true if a new token is now cached
     */
    public synchronized boolean reauthorize(String username) {
        long now = System.currentTimeMillis();
        while (!recentReauthorizations.isEmpty() && now - recentReauthorizations.peekFirst() > REAUTHORIZE_WINDOW_MS) {
            recentReauthorizations.pollFirst();
        }
        if (recentReauthorizations.size() >= MAX_REAUTHORIZATIONS) {
            logger.warning(tag, "Too many reauthorizations, refusing");
            return false;
        }

        // No stored password (or a closed store) means the user has to log in again.
        if (!tokenStore.hasPinStore()) {
            return false;
        }
        String password = tokenStore.getPin();

        if (requestToken(username, password) != null && tokenStore.hasSecureStore()) {
            recentReauthorizations.addLast(now);
            return true;
        }
        return false;
    }
}
