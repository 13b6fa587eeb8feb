/*
 * Plays a second XMPP user for end-to-end tests. The constructor builds a TLS context from the
 * JVM's trust store, accepts every roster subscription, answers receipts automatically, and joins
 * any room it is invited to. It adds its message listener before connecting and logging in.
 * Sending builds a MIKEY key exchange per recipient and encrypts the text with the same key
 * module, then wraps both in JSON. take does the reverse on Smack's listener thread and appends to
 * received under the peer's lock, which texts and got also take. rest fetches a token on first use
 * and reuses it for every later back-end POST.
 */
package com.mivetor.anchor;

import com.mivetor.anchor.messagingPresence.XMPPChatManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.models.KeyMaterial;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Another user of the app, for end-to-end tests: a plain Smack client logged in to the XMPP server that
 * speaks the app's message format, encrypting and decrypting through the same native stand-in the app uses
 * (XMPPChatManager's text natives, KeyManager's MIKEY natives). One-to-one: a JSON body {mikeyMessage,
 * encryptedText, iv} with a receipt request; rooms: {mikeyMessages: {user: ...}, encryptedText|encryptedBody,
 * iv, messageType?}. It answers receipts and room invitations (joining the room) as the app does, and records
 * what it gets in {@link #received}, newest last.
 */
public final class XmppPeer implements AutoCloseable {

    /** One stanza as the app's user would see it: a text (decrypted), a chat state or a receipt. */
    public static final class Received {
        public final String kind;      // "chat", "groupchat", "state", "receipt"
        public final String from;      // user (chat, state, receipt) or room JID (groupchat)
        public final String nick;      // sender in the room
        public final String text;      // decrypted text, chat state name or receipt id
        public final int messageType;  // group message type (2 = text)

        Received(String kind, String from, String nick, String text, int messageType) {
            this.kind = kind;
            this.from = from;
            this.nick = nick;
            this.text = text;
            this.messageType = messageType;
        }

        @Override
        public String toString() {
            // A text (type 2) prints as "groupchat room/alice: hi"; any other type is appended, so
            // a one-to-one text, stored with 0, prints as "chat alice: hi (0)".
            return kind + " " + from + (nick != null ? "/" + nick : "") + ": " + text + (messageType != 2 ? " (" + messageType + ")" : "");
        }
    }

    public final String user;
    public final String domain;
    public final XMPPTCPConnection connection;
    /**
     * Appended from Smack's listener thread while holding this peer's lock; reading it directly
     * needs the same lock, as texts and got take.
     */
    public final List<Received> received = new ArrayList<>();
    /**
     * A single KeyMaterial object serves every key exchange, encryption and decryption this peer
     * makes.
     */
    private final KeyMaterial keyMaterial = new KeyMaterial();
    private final String password;
    private final SSLContext tls;
    /**
     * Null until the first rest call, then kept for the peer's lifetime.
     */
    private String token;

    public XmppPeer(String user, String password, String domain) throws Exception {
        this.user = user;
        this.password = password;
        this.domain = domain;
        keyMaterial.setNotEmpty();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            // The store is read as PKCS12 from the path in javax.net.ssl.trustStore; its password
            // defaults when the property is unset.
            trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        // The same context secures both the XMPP connection and the HTTPS calls in post, so both
        // trust the same certificates.
        tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        // TLS is required on the loopback connection, and the service name is the given domain, so
        // this peer's address is user@domain with resource Peer.
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setServiceName(domain).setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(tls)
                .setResource("Peer").build());
        // Subscription requests from the app's user are granted without the test having to act.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Every incoming message that asks for a receipt gets one, as the app's side expects.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // The listener is added before login so that no message arriving right after login is
        // missed; the cast is sound because the filter passes only messages.
        connection.addAsyncStanzaListener(stanza -> take((Message) stanza), StanzaTypeFilter.MESSAGE);
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
                (conn, room, inviter, reason, pw, message) -> {
                    try {
                        // The nickname is the user name; take relies on this to drop the peer's
                        // own room messages, and other members' nicks are used as sender
                        // identities. A failed join is only logged.
                        room.join(user);
                    } catch (Exception e) {
                        System.err.println("peer " + user + ": joining " + room.getRoom() + " failed: " + e);
                    }
                });
        connection.connect().login();
    }

    // ------------------------------------------------------------------ sending

    /** A one-to-one text to the user, as the app sends it; returns its stanza id. */
    public String send(String to, String text) throws Exception {
        Object module = module();
        // A fresh key module is built for each message, and the MIKEY exchange is addressed to the
        // recipient's identity.
        byte[] mikey = KeyManager.CreateMikeyMessage(module, to + "@identity.example", keyMaterial, false, null);
        // A random UUID string serves as the IV; it travels in the body's iv field and is given
        // back to decrypt on the receiving side.
        String iv = UUID.randomUUID().toString();
        JSONObject body = new JSONObject()
                .put("mikeyMessage", Base64.getEncoder().encodeToString(mikey))
                .put("encryptedText", encrypt(module, text, iv))
                .put("iv", iv);
        Message message = new Message(jid(to), Message.Type.chat);
        message.setBody(body.toString());
        // The receipt request makes the app answer with a receipt, which take records under kind
        // receipt with this stanza id as its text.
        message.addExtension(new DeliveryReceiptRequest());
        connection.sendStanza(message);
        return message.getStanzaId();
    }

    /** Composing (true) or inactive (false), one-to-one. */
    public void typing(String to, boolean composing) throws Exception {
        Message message = new Message(jid(to), Message.Type.chat);
        message.addExtension(new ChatStateExtension(composing ? ChatState.composing : ChatState.inactive));
        connection.sendStanza(message);
    }

    /** A room message to the members (text when messageType is null), as the app sends it. */
    public String sendGroup(String roomJid, List<String> members, String text, Integer messageType) throws Exception {
        Object module = module();
        Object[] receivers = new Object[members.size()];
        for (int i = 0; i < receivers.length; i++) {
            receivers[i] = members.get(i) + "@identity.example";
        }
        Map<String, byte[]> mikeys = KeyManager.CreateMikeyMessageForUserList(module, receivers, keyMaterial, false, null);
        JSONObject perUser = new JSONObject();
        for (Map.Entry<String, byte[]> e : mikeys.entrySet()) {
            // Keys are stored under the bare user name, the same name take looks up for its own
            // entry.
            perUser.put(XMPPChatManager.stripDomain(e.getKey()), Base64.getEncoder().encodeToString(e.getValue()));
        }
        String iv = UUID.randomUUID().toString();
        // A plain text goes under encryptedText; with a messageType, say 3, the body instead has
        // encryptedBody plus messageType "3" as a string, and take reads it back as the int 3.
        JSONObject body = new JSONObject().put("mikeyMessages", perUser).put("iv", iv)
                .put(messageType == null ? "encryptedText" : "encryptedBody", encrypt(module, text, iv));
        if (messageType != null) {
            body.put("messageType", String.valueOf(messageType));
        }
        MultiUserChat room = room(roomJid);
        Message message = room.createMessage();
        message.setBody(body.toString());
        room.sendMessage(message);
        return message.getStanzaId();
    }

    /** Composing (true) or inactive (false) in the room. */
    public void typingInRoom(String roomJid, boolean composing) throws Exception {
        Message message = room(roomJid).createMessage();
        message.addExtension(new ChatStateExtension(composing ? ChatState.composing : ChatState.inactive));
        room(roomJid).sendMessage(message);
    }

    /**
     * Creates a members-only, persistent room as the app does (XMPPChatManager.createRoom): the members are
     * invited, the subject set and the group registered with the back end (tetra create).
     */
    public void createRoom(String roomJid, List<String> members, String subject) throws Exception {
        MultiUserChat room = room(roomJid);
        // The room is created with the user name as nickname and stays locked until the
        // configuration form is sent.
        room.create(user);
        Form form = room.getConfigurationForm();
        Form answer = form.createAnswerForm();
        // Every visible field with a variable first gets its default answer, so the server
        // receives a complete form before the two overrides below.
        for (FormField field : form.getFields()) {
            if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                answer.setDefaultAnswer(field.getVariable());
            }
        }
        answer.setAnswer("muc#roomconfig_membersonly", true);
        answer.setAnswer("muc#roomconfig_persistentroom", true);
        room.sendConfigurationForm(answer);
        for (String member : members) {
            // Invitations go to each member's user@domain address, without a resource.
            room.invite(jid(member), "Invite");
        }
        room.changeSubject(subject);
        // The group is registered with the back end under the room's full address, with the
        // members as plain user names.
        rest("/api/tetra/v1/create", new JSONObject().put("groupId", roomJid).put("members", new JSONArray(members)));
    }

    /**
     * A POST to the back end as this user, with its token, as the app's REST classes send it; the answer's
     * object (the back end wraps it in a JSON string), or null when the status is not 200.
     */
    public JSONObject rest(String path, JSONObject body) throws Exception {
        if (token == null) {
            // The token request carries the user name and password; its token is cached for every
            // later call.
            token = post("/api/account/v1/token", new JSONObject().put("username", user).put("password", password)).getString("token");
        }
        // The token is put into the caller's own JSONObject, so that object is changed.
        return post(path, body.put("token", token));
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL("https://messaging.example:5291" + path).openConnection();
        http.setSSLSocketFactory(tls.getSocketFactory());
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 returns null without reading the error stream.
        if (http.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = http.getInputStream()) {
            // nextValue returns a String when the back end wraps its object in quotes; that string
            // is parsed again. For example, "{\"token\":\"t\"}" becomes {"token":"t"}.
            Object answer = new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
            return answer instanceof String ? new JSONObject((String) answer) : (JSONObject) answer;
        }
    }

    public MultiUserChat room(String roomJid) {
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
    }

    // ------------------------------------------------------------------ receiving

    /** The texts (chat or groupchat) received so far from the sender or room, oldest first. */
    public synchronized List<String> texts(String kind, String from) {
        List<String> texts = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals(kind) && r.from.equals(from)) {
                texts.add(r.text);
            }
        }
        return texts;
    }

    public synchronized boolean got(String kind, String from, String text) {
        // Only an exact text match counts.
        return texts(kind, from).contains(text);
    }

    private void take(Message message) {
        try {
            String from = message.getFrom();
            // The receipt is checked first, so a message carrying one is recorded as a receipt
            // whatever its body.
            DeliveryReceipt receipt = message.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
            ChatStateExtension state = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
            Received r = null;
            if (receipt != null) {
                r = new Received("receipt", bare(from), null, receipt.getId(), 0);
            } else if (message.getBody() != null && !message.getBody().startsWith("{")) {
                return; // not the app's (a room invitation, ...)
            } else if (message.getBody() != null && message.getType() == Message.Type.groupchat) {
                // The nick is whatever follows the slash in the room occupant's address, e.g.
                // room/alice gives alice.
                String nick = from.substring(from.indexOf('/') + 1);
                JSONObject body = new JSONObject(message.getBody());
                // The room echoes the peer's own messages back, and a message carries no key for a
                // user who joined after it was sent; both are skipped.
                if (nick.equals(user) || !body.has("mikeyMessages") || !body.getJSONObject("mikeyMessages").has(user)) {
                    return; // its own, or sent before it was a member
                }
                // encryptedBody is preferred over encryptedText, and the room nick serves as the
                // sender identity for key validation.
                String text = decrypt(body.getJSONObject("mikeyMessages").getString(user), nick,
                        body.optString("encryptedBody", body.optString("encryptedText")), body.getString("iv"));
                // Without messageType the message counts as a text, type 2.
                r = new Received("groupchat", from.substring(0, from.indexOf('/')), nick, text,
                        body.has("messageType") ? body.getInt("messageType") : 2);
            } else if (message.getBody() != null) {
                JSONObject body = new JSONObject(message.getBody());
                String sender = XMPPChatManager.stripDomain(from);
                r = new Received("chat", sender, null,
                        decrypt(body.getString("mikeyMessage"), sender, body.getString("encryptedText"), body.getString("iv")), 0);
            } else if (state != null && message.getType() == Message.Type.chat) {
                r = new Received("state", XMPPChatManager.stripDomain(from), null, state.getChatState().name(), 0);
            }
            if (r != null) {
                synchronized (this) {
                    received.add(r);
                }
            }
        } catch (Exception e) {
            // A parse or decryption failure is logged with the stanza's XML rather than rethrown,
            // so the message goes unrecorded and the listener keeps running.
            System.err.println("peer " + user + ": could not read " + message.toXML() + ": " + e);
        }
    }

    // ------------------------------------------------------------------ crypto, as the app does it

    private Object module() {
        // Each call builds a new key module from this user's identity and the shared key material.
        return KeyManager.SetupKeyExchangeModules(user + "@users.example", "", "kms.example", keyMaterial, "");
    }

    private static String encrypt(Object module, String text, String iv) throws Exception {
        ByteBuffer encrypter = XMPPChatManager.SetupTextEncrypter();
        // encrypt and decrypt pass the same value to SetKey and the same 32 to the cipher calls,
        // so these must change together.
        KeyManager.SetKey(module, encrypter, (char) 2);
        // The text is URL-encoded before encryption and decoded after decryption, so "a b" travels
        // as "a+b" and comes back unchanged.
        return XMPPChatManager.EncryptMessage(encrypter, URLEncoder.encode(text, "UTF-8"), iv, 32);
    }

    private String decrypt(String mikey, String sender, String encrypted, String iv) throws Exception {
        Object module = module();
        byte[] bytes = Base64.getDecoder().decode(mikey);
        // Only a result of 0 is accepted; the key is set on this module only after validation
        // succeeds.
        int result = KeyManager.ValidateMikeyMessage(module, bytes, bytes.length, sender + "@identity.example", keyMaterial, false, true, null);
        if (result != 0) {
            throw new IllegalStateException("MIKEY message refused: " + result);
        }
        ByteBuffer decrypter = XMPPChatManager.SetupTextDecrypter();
        KeyManager.SetKey(module, decrypter, (char) 2);
        return URLDecoder.decode(XMPPChatManager.DecryptMessage(decrypter, encrypted, iv, 32), "UTF-8");
    }

    private String jid(String to) {
        return to + "@" + domain;
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        // The resource after the first slash is dropped, and what remains goes to stripDomain.
        return XMPPChatManager.stripDomain(slash < 0 ? jid : jid.substring(0, slash));
    }

    @Override
    public void close() {
        // Closing ends the XMPP session, so a peer can be used in try-with-resources.
        connection.disconnect();
    }
}
