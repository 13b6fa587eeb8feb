package com.mivetor.anchor;

import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider2;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.views.sqrActivities.ChatRoomActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatActivity;
import com.mivetor.anchor.views.sqrActivities.GroupChatSettingsActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ComponentHolder;
import unnamed.MessageDatabaseHelper;

/**
 * The app under Robolectric, which picks this class by its name in place of CeerusApplication.
 * Robolectric's MediaPlayer plays nothing and knows no media's length, so it is told one
 * (Robolectric's default MediaInfo) before the app's SoundPlayer reads it. Robolectric has no
 * contacts provider: the address book is the stand-in in stubs/java (ContactsProvider2). Nor has it
 * the device's AndroidKeyStore (AndroidKeyStoreProvider). One JVM runs the app many times:
 * a test that registers at SIP first drops the stack an earlier app left (Calls.forgetSipStack), and
 * the statics that a device's new process would have fresh are reset here (the lifecycle monitor
 * and its injected stores, the connection state, the screens' flags, the open database, the
 * earlier app's session). The servers and their trust store (Hosts) come first, before the app or
 * a test touches TLS.
 */
public class TestCeerusApplication extends CeerusApplication {

    @Override
    public void onCreate() {
        // The JVM's TLS keeps the trust it first reads, and an app may reach for a server at its start.
        Hosts.startServers();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        AndroidKeyStoreProvider.install();
        // The earlier app's session would go on retrying and setting the shared connection state.
        Object previous = ComponentHolder.INSTANCE.getComponent() == null ? null
                : ReflectionHelpers.getField(ReflectionHelpers.getField(ComponentHolder.INSTANCE.getComponent(), "connectionManagerProvider"), "instance");
        if (previous instanceof ConnectionManager) {
            ((ConnectionManager) previous).disconnect();
        }
        ReflectionHelpers.setStaticField(AppLifecycleMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectionManager.class, "state", ConnectionManager.ConnectionState.DISCONNECTED);
        ReflectionHelpers.setStaticField(LoginActivity.class, "isActive", false);
        ReflectionHelpers.setStaticField(RootActivity.class, "isActive", false);
        ReflectionHelpers.setStaticField(ChatRoomActivity.class, "listening", false);
        ReflectionHelpers.setStaticField(GroupChatActivity.class, "messageListenerSet", false);
        ReflectionHelpers.setStaticField(GroupChatSettingsActivity.class, "isListening", false);
        ReflectionHelpers.setStaticField(WelcomeActivity.class, "active", false);
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        loggedIn = false;
        inBackground = false;
        MessageDatabaseHelper old = MessageDatabaseHelper.peekInstance();
        if (old != null) {
            old.close();
        }
        super.onCreate();
    }
}
