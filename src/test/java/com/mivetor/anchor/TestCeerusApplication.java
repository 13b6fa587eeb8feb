package com.mivetor.anchor;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app under Robolectric, which picks this class by its name in place of CeerusApplication.
 * Robolectric's MediaPlayer plays nothing and knows no media's length, so it is told one
 * (Robolectric's default MediaInfo) before the app's SoundPlayer reads it.
 */
public class TestCeerusApplication extends CeerusApplication {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        super.onCreate();
    }
}
