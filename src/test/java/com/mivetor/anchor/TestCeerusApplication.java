package com.mivetor.anchor;

import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app under Robolectric, which picks this class by its name in place of CeerusApplication.
 * Robolectric's MediaPlayer plays nothing and knows no media's length, so it is told one
 * (Robolectric's default MediaInfo) before the app's SoundPlayer reads it. Robolectric has no
 * contacts provider: the address book is the stand-in in stubs/java (ContactsProvider2). Nor has it
 * the device's AndroidKeyStore (AndroidKeyStoreProvider). One JVM runs the app many times:
 * a test that registers at SIP first drops the stack an earlier app left (Calls.forgetSipStack).
 */
public class TestCeerusApplication extends CeerusApplication {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
