package push;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for Google's push service (GCM / Play Services), which can't be had here. The back end
 * queues each notify call for its receivers (the back-end stand-in serves the queue of a user at
 * GET /standin/push/&lt;user&gt; and empties it); this class fetches that queue for the user of this
 * device and hands each notification meant for this device's push token to the app the way the
 * push service wakes it: as an intent to the app's push receiver service, with the notification's
 * fields as extras (notificationType, sender, timestamp, groupId, groupName).
 * <p/>
 * Nothing polls by itself: whoever plays the push service (a test, a start script) calls
 * {@link #deliver}.
 */
public final class PushDelivery {

    /** The app's push receiver service. */
    private static final String RECEIVER = "com.mivetor.anchor.events.GcmReceiverService";

    private final String queueUrl;

    /**
     * @param backendUrl the back end's base URL, e.g. "https://api.backend.example:5291"
     */
    public PushDelivery(String backendUrl) {
        this.queueUrl = backendUrl + "/standin/push/";
    }

    /**
     * Fetches the user's queued notifications and starts the receiver service once for each one
     * addressed to deviceToken. Returns how many were delivered.
     */
    public int deliver(Context context, String user, String deviceToken) throws IOException {
        JSONArray queue;
        try {
            queue = new JSONArray(fetch(queueUrl + URLEncoder.encode(user, "UTF-8")));
        } catch (JSONException e) {
            throw new IOException("bad push queue: " + e.getMessage(), e);
        }

        int delivered = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject push = queue.optJSONObject(i);
            if (push == null || !addressedTo(push.optJSONArray("devices"), deviceToken)) {
                continue;
            }
            Intent intent = new Intent();
            intent.setClassName(context, RECEIVER);
            intent.putExtra("notificationType", push.optString("notificationType"));
            intent.putExtra("sender", push.optString("from"));
            intent.putExtra("timestamp", push.optLong("timestamp", System.currentTimeMillis()));
            intent.putExtra("groupId", push.optString("groupId"));
            intent.putExtra("groupName", push.optString("groupName"));
            context.startService(intent);
            delivered++;
        }
        return delivered;
    }

    private static boolean addressedTo(JSONArray devices, String deviceToken) {
        if (devices == null || deviceToken == null) {
            return false;
        }
        for (int i = 0; i < devices.length(); i++) {
            if (deviceToken.equals(devices.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String fetch(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("push queue: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
