/*
 * Backs up, restores and checks for a server copy of a local database file named from the caller's
 * token as sqrDatabaseEnc_<token>.db. Each method reads the secret from SecurityStateManager and
 * sends it as a token query parameter. The caller's token names the file and is what the
 * Reauthorizer receives. A 401 clears the secret; after it, or with no secure store, each method
 * calls itself again once reauthorization succeeds. Restoring shares state with
 * MessagingController and CallLogger, which are stopped while the file is replaced and then
 * restarted with the PIN from the token store.
 */
package unnamed;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.connection.APIs.exceptions.BackupNotFoundException;
import com.mivetor.anchor.connection.APIs.exceptions.RequestFailedException;
import com.mivetor.anchor.security.SecurityStateManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StellatusApi {
    private final String tag = getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    private Context context;
    private OkHttpClient client;
    private Reauthorizer reauthorizer;
    private SecurityStateManager tokenStore;
    private MessagingController dbKeyStore;
    private CallLogger dbManager;
    private String backupUrl;
    private String restoreUrl;
    private String existsUrl;

    public StellatusApi(Context context,
                        OkHttpClient client,
                        Reauthorizer reauthorizer,
                        SecurityStateManager tokenStore,
                        MessagingController dbKeyStore,
                        CallLogger dbManager) {
        this.context = context;
        this.client = client;
        this.reauthorizer = reauthorizer;
        this.tokenStore = tokenStore;
        this.dbKeyStore = dbKeyStore;
        this.dbManager = dbManager;
        backupUrl = "https://api.backend.example:5291/api/stellatus/v1/backup";
        restoreUrl = "https://api.backend.example:5291/api/stellatus/v1/restore";
        existsUrl = "https://api.backend.example:5291/api/stellatus/v1/exists";
    }

    /**
     * The token argument names the local file and is what reauthorize gets; the server sees only
     * the stored secret. A missing file returns false before any request is made.
     */
    public boolean backupDatabase(String token) {
        String dbPath = context.getDatabasePath("sqrDatabaseEnc_" + token + ".db").getPath();
        File dbFile = new File(dbPath);

        if (dbFile.exists()) {
            if (tokenStore.hasSecureStore()) {
                String myToken = tokenStore.getSecret();
                if(myToken != null) {
                    int length = myToken.length();
                    if (length > 3) {
                        try {
                            // The file goes up as a multipart form part named backup, with the
                            // file name token + ".db", without the local sqrDatabaseEnc_ prefix.
                            RequestBody requestBody =
                                    new MultipartBuilder()
                                            .type(MultipartBuilder.FORM)
                                            .addFormDataPart(
                                                    "backup",
                                                    token + ".db",
                                                    RequestBody.create(BackupManager.binaryMediaType, dbFile))
                                            .build();
                            Request request = new Request.Builder()
                                    .url(backupUrl + "?token=" + myToken)
                                    .post(requestBody)
                                    .build();
                            Response response = client.newCall(request).execute();
                            try {
                                response.body().string();
                            } catch (Exception e) {}

                            // Statuses other than 200, 401 and 500, a failed reauthorization and
                            // network errors all fall through to false.
                            if (response.code() == 200) {
                                return true;
                            }
                            else if (response.code() == 401) {
                                tokenStore.clearSecret();
                                if(reauthorizer.reauthorize(token)) {
                                    return backupDatabase(token);
                                }
                            }
                            else if (response.code() == 500) {
                                Crashlytics.log("Got response 500 in StellatusApi.java, backupDatabase");
                                return false;
                            }
                        } catch (IOException e) { }
                    }
                }
            }
            else {
               // Reached only when the file exists but no secure store does; a successful
               // reauthorization restarts the whole backup.
               if(reauthorizer.reauthorize(token)) {
                        return backupDatabase(token);
               }
            }
        }
        return false;
    }

    /**
     * Downloads the backup and swaps it in for the local database file named from tok. It returns
     * true only when the file was replaced and both components were restarted. It throws
     * BackupNotFoundException on 404 and otherwise returns false.
     */
    public boolean restoreDatabase(String tok) throws BackupNotFoundException {
        BufferedInputStream input = null;
        OutputStream output = null;
        String dbPath = context.getDatabasePath("sqrDatabaseEnc_" + tok + ".db").getPath();
        File dbFile = new File(dbPath);

        if (tokenStore.hasSecureStore()) {
            String token = tokenStore.getSecret();
            if(token!=null) {
                int length = token.length();
                if (length > 3) {
                    try {
                        Request request = new Request.Builder()
                                .url(restoreUrl + "?token=" + token)
                                .get()
                                .build();
                        Response response = client.newCall(request).execute();

                        if (response.code() == 200) {
                            // The PIN is the key both components are restarted with, so a null or
                            // empty one skips the restore. The response is then drained below and
                            // false is returned.
                            String dbKey = tokenStore.getPin();
                            if (dbKey != null) {
                                if (!dbKey.equals("")) {
                                    // stopped records that the two components were shut down, so
                                    // the finally block restarts them after a failure. It is reset
                                    // just before the normal restart so they are not started
                                    // twice.
                                    boolean stopped = false;
                                    File tmpFile = new File(dbPath + ".tmp");
                                    try {
                                        InputStream is = response.body().byteStream();

                                        // First stop/close stuff that is using the database file
                                        this.dbKeyStore.stop();
                                        this.dbManager.stopRecording();
                                        stopped = true;

                                        // The components are stopped before the body is copied, so
                                        // they stay down for the whole transfer.
                                        input = new BufferedInputStream(is);
                                        OutputStream os = new FileOutputStream(tmpFile);
                                        output = os;

                                        // Copies in chunks of up to 1024 bytes until read returns
                                        // -1. For example, a 2500-byte backup read in full chunks
                                        // is written as 1024, 1024 and 452 bytes.
                                        byte data[] = new byte[1024];
                                        while (true) {
                                            int count = input.read(data);
                                            if (count != -1) {
                                                output.write(data, 0, count);
                                            } else {
                                                break;
                                            }
                                        }
                                        output.flush();
                                        output.close();
                                        input.close();
                                        // The download goes to a .tmp file first, so the live
                                        // database is replaced only after the whole body has
                                        // arrived. A failed rename is turned into an IOException
                                        // so the cleanup path runs.
                                        if (!tmpFile.renameTo(dbFile)) {
                                            throw new IOException("Could not replace database file");
                                        }

                                        // Restart stuff that is using the database
                                        stopped = false;
                                        this.dbKeyStore.startWithKey(dbKey);
                                        this.dbManager.startRecording(dbKey);

                                        // The finally block still runs here, but with stopped
                                        // false it only closes streams that are already closed.
                                        return true;
                                    }
                                    catch (NullPointerException e) { }
                                    catch (IOException e) {
                                    } finally {
                                        if (output != null) {
                                            try {
                                                output.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                        if (input != null) {
                                            try {
                                                input.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                        if (stopped) {
                                            // After a failure the partial .tmp file is deleted.
                                            // Both components are then restarted with the same PIN
                                            // against the database file as it was before.
                                            tmpFile.delete();
                                            this.dbKeyStore.startWithKey(dbKey);
                                            this.dbManager.startRecording(dbKey);
                                        }
                                    }
                                }
                            }
                        }
                        else if (response.code() == 401) {
                            tokenStore.clearSecret();
                            // The body is closed before the recursive retry so this response is
                            // released first; a failed reauthorization falls through to false.
                            response.body().close();
                            if(reauthorizer.reauthorize(tok)) {
                               return restoreDatabase(tok);
                            }
                        }
                        else if (response.code() == 404) {
                            response.body().close();
                            // This is the only exception the method throws; network errors become
                            // false.
                            throw new BackupNotFoundException("Database backup not found");
                        }
                        else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in StellatusApi.java, restoreDatabase");
                        }

                        try {
                            // Drains the body for each status that reaches here, including 500; if
                            // the restore already consumed it, the resulting exception is ignored.
                            response.body().string();
                        } catch (Exception e) {}

                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        else {
            if(reauthorizer.reauthorize(tok)) {
                return restoreDatabase(tok);
            }
        }
        return false;
    }

    /**
     * Returns true on 200 and false on 404. Every other outcome throws RequestFailedException,
     * including a null or short secret, a failed reauthorization, network errors and statuses
     * other than 200, 401 and 404.
     */
    public boolean backupExists(String tok) throws RequestFailedException {
        boolean result = false;

        if (tokenStore.hasSecureStore()) {
            String token = tokenStore.getSecret();
            if (token != null) {
                int length = token.length();
                if (length > 3) {
                    try {
                        Request request = new Request.Builder()
                                .url(existsUrl + "?token=" + token)
                                .get()
                                .build();
                        Response response = client.newCall(request).execute();

                        try {
                            response.body().string();
                        } catch (Exception e) {}

                        if (response.code() == 200) {
                            result = true;
                        }
                        else if (response.code() == 401) {
                            tokenStore.clearSecret();
                            if(reauthorizer.reauthorize(tok)) {
                                result = backupExists(tok);
                            }
                            else {
                               throw new RequestFailedException("backupExists failed");
                            }
                        }
                        else if (response.code() == 404) {
                            result = false;
                        }
                        else if (response.code() == 500) {
                            Crashlytics.log("Got response 500 in StellatusApi.java, backupExists");
                            throw new RequestFailedException("backupExists failed");
                        }
                        else {
                            throw new RequestFailedException("backupExists failed");
                        }
                    } catch (IOException e) {
                        throw new RequestFailedException("backupExists failed");
                    }
                }
                else {
                    throw new RequestFailedException("backupExists failed");
                }
            }
            else {
                throw new RequestFailedException("backupExists failed");
            }
        }
        else {
            if(reauthorizer.reauthorize(tok)) {
                result = backupExists(tok);
            }
            else {
                throw new RequestFailedException("backupExists failed");
            }
        }
        return result;
    }
}
