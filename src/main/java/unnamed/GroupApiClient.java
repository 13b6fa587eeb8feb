/*
 * Client for a set of group endpoints: create, invite, kick, leave, member list, owner check and
 * joined groups. Each is a synchronous JSON POST that carries the stored token. All seven methods
 * follow the same path: read the secret from the SecurityStateManager, post, and return a result
 * on 200. On 401 the secret is cleared, the Reauthorizer logs the configured username in again,
 * and the method calls itself with the same arguments. When no secure store exists, the method
 * reauthorizes before sending anything and then retries. Network and JSON errors are caught and
 * become false or null, except in isGroupOwner, which throws instead.
 */
package unnamed;

import com.mivetor.anchor.connection.APIs.exceptions.GroupOwnerCheckFailedException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupApiClient
{
    private final String tag = this.getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private OkHttpClient client;
    private Reauthorizer accountManager;
    private com.mivetor.anchor.security.SecurityStateManager tokenStore;
    private SettingsStore config;

    /**
     * One fixed URL per operation, all set in the constructor.
     */
    private String createUrl;
    private String inviteUrl;
    private String kickUrl;
    private String leaveUrl;
    private String membersUrl;
    private String ownerUrl;
    private String joinedUrl;

    public GroupApiClient(OkHttpClient client, Reauthorizer accountManager, com.mivetor.anchor.security.SecurityStateManager securityStore, SettingsStore configurator)
    {
        this.client = client;
        this.accountManager = accountManager;
        this.tokenStore = securityStore;
        this.config = configurator;

        this.createUrl = "https://messaging.example:5291/api/tetra/v1/create";
        this.inviteUrl = "https://messaging.example:5291/api/tetra/v1/invite";
        this.kickUrl = "https://messaging.example:5291/api/tetra/v1/kick";
        this.leaveUrl = "https://messaging.example:5291/api/tetra/v1/leave";
        this.membersUrl = "https://messaging.example:5291/api/tetra/v1/members";
        this.ownerUrl = "https://messaging.example:5291/api/tetra/v1/owner";
        this.joinedUrl = "https://messaging.example:5291/api/tetra/v1/joined";
    }

    /**
     * Returns true only on a 200. Any other status, a caught error, or a failed reauthorization
     * ends in false.
     */
    public boolean createGroup(String name, ArrayList<String> members)
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            // The token must be non-null and longer than three characters. Otherwise nothing is
            // sent and the method returns false.
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    // The name argument is sent under the key groupId.
                    jsonPayload.put("groupId", name);
                    jsonPayload.put("members", new JSONArray(members));

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(createUrl)
                            .post(formBody)
                            .build();

                    // Blocks the calling thread. An IOException goes to the catch below, and the
                    // method returns false.
                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        return true;
                    }
                    else if (code == 401)
                    {
                        // Cleared on every 401, even when the username is empty or reauthorization
                        // fails.
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                // On success the whole method runs again from the store check, so
                                // the result is that of the retried call.
                                return createGroup(name, members);
                            }
                        }
                    }

                    //Otherwise, we have a problem
                } catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            // With no secure store, nothing is posted unless reauthorization succeeds first. An
            // empty username gives false at once.
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return createGroup(name, members);
                }
            }
        }
        return false;
    }

    /**
     * Same flow as createGroup, sent to the invite endpoint.
     */
    public boolean inviteUsers(String name, ArrayList<String> members)
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    jsonPayload.put("groupId", name);
                    // The list goes under usernames here, not under members as in createGroup.
                    jsonPayload.put("usernames", new JSONArray(members));

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(inviteUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        return true;
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return inviteUsers(name, members);
                            }
                        }
                    }

                    //Otherwise, we have a problem
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return inviteUsers(name, members);
                }
            }
        }
        return false;
    }

    /**
     * Same flow again, posting one member to the kick endpoint.
     */
    public boolean kickUser(String name, String member)
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    jsonPayload.put("groupId", name);
                    // A single string under username, not an array.
                    jsonPayload.put("username", member);

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(kickUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        return true;
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return kickUser(name, member);
                            }
                        }
                    }

                    //Otherwise, we have a problem
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return kickUser(name, member);
                }
            }
        }
        return false;
    }

    /**
     * Posts only the token and the groupId; the response body is not parsed.
     */
    public boolean leaveGroup(String name)
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    jsonPayload.put("groupId", name);

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(leaveUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        return true;
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return leaveGroup(name);
                            }
                        }
                    }
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return leaveGroup(name);
                }
            }
        }
        return false;
    }

    /**
     * On 200 it returns the groupMembers array as strings, and on 404 an empty list. Every other
     * outcome gives null, so a 404 can be told apart from a failure.
     */
    public ArrayList<String> getMembers(String name)
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    jsonPayload.put("groupId", name);

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(membersUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        org.json.JSONTokener jsonTokener = new org.json.JSONTokener(body);
                        org.json.JSONObject json = new org.json.JSONObject((String) jsonTokener.nextValue());
                        // A 200 reply without groupMembers falls through to the final null.
                        if (json.has("groupMembers"))
                        {
                            JSONArray jsonMembers = json.getJSONArray("groupMembers");
                            if (jsonMembers != null)
                            {
                                ArrayList<String> members = new ArrayList<>();
                                for (int i = 0; i < jsonMembers.length(); i++)
                                {
                                    // Each element is read as a string, keeping the server's
                                    // order.
                                    members.add(jsonMembers.getString(i));
                                }
                                return members;
                            }
                        }
                    }
                    else if (code == 404)
                    {
                        // A 404 returns an empty list directly, without retrying.
                        return new ArrayList<>();
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return getMembers(name);
                            }
                        }
                    }
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return getMembers(name);
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the reply's isGroupOwner value equals "true". Every path that does
     * not return ends in the thrown exception: a status other than 200, a missing key, an
     * IOException or JSONException, an empty username, or a failed reauthorization.
     */
    public boolean isGroupOwner(String name) throws GroupOwnerCheckFailedException
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);
                    jsonPayload.put("groupId", name);

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(ownerUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        org.json.JSONTokener jsonTokener = new org.json.JSONTokener(body);
                        org.json.JSONObject json = new org.json.JSONObject((String) jsonTokener.nextValue());
                        if (json.has("isGroupOwner"))
                        {
                            String jsonOwner = json.getString("isGroupOwner");
                            if (jsonOwner != null)
                            {
                                // The comparison is exact and case-sensitive, so "True" gives
                                // false.
                                boolean owner = jsonOwner.equals("true");
                                return owner;
                            }
                        }
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return isGroupOwner(name);
                            }
                        }
                    }
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return isGroupOwner(name);
                }
            }
        }

        //Otherwise, we have a problem
        throw new GroupOwnerCheckFailedException("isGroupOwner failed");
    }

    /**
     * Posts only the token and returns the joinedGroups entries as room addresses. On 404 it
     * returns an empty list, and on any other failure null.
     */
    public ArrayList<String> getJoinedGroups()
    {
        JSONObject jsonPayload = new JSONObject();
        if (tokenStore.hasSecureStore())
        {
            String token = tokenStore.getSecret();
            if (token != null && token.length() > 3)
            {
                Response response;
                String body;
                int code;
                try
                {
                    jsonPayload.put("token", token);

                    RequestBody formBody = RequestBody.create(BackupManager.jsonMediaType, jsonPayload.toString());

                    Request request = new Request.Builder()
                            .url(joinedUrl)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();

                    body = response.body().string();

                    code = response.code();

                    if (code == 200)
                    {
                        org.json.JSONTokener jsonTokener = new org.json.JSONTokener(body);
                        org.json.JSONObject json = new org.json.JSONObject((String) jsonTokener.nextValue());
                        if (json.has("joinedGroups"))
                        {
                            JSONArray jsonGroups = json.getJSONArray("joinedGroups");
                            if (jsonGroups != null)
                            {
                                ArrayList<String> groups = new ArrayList<>();
                                for (int i = 0; i < jsonGroups.length(); i++)
                                {
                                    String person = jsonGroups.getString(i);
                                    if (person.contains("@") || person.contains(config.getXmppDomain()))
                                    {
                                        groups.add(person);
                                    }
                                    else
                                    {
                                        // Reads the same element again; the result equals person.
                                        groups.add(jsonGroups.getString(i) + "@conference." + config.getXmppDomain());
                                    }
                                }
                                return groups;
                            }
                        }
                    }
                    else if (code == 404)
                    {
                        // Like getMembers, a 404 gives an empty list rather than null.
                        return new ArrayList<>();
                    }
                    else if (code == 401)
                    {
                        tokenStore.clearSecret();
                        String username = config.getUsername();
                        if (!username.equals(""))
                        {
                            if (accountManager.reauthorize(username))
                            {
                                return getJoinedGroups();
                            }
                        }
                    }
                }
                catch (JSONException | IOException e)
                {
                }
            }
        }
        else
        {
            String username = config.getUsername();
            if (!username.equals(""))
            {
                if (accountManager.reauthorize(username))
                {
                    return getJoinedGroups();
                }
            }
        }
        return null;
    }
}
