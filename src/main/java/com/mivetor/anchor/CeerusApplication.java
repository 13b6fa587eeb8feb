/*
 * Sets up process-wide services once, when the app process starts, and holds static flags shared
 * across the process. onCreate runs in a fixed order: the native library loader, the component
 * holder that later injections read from, the lifecycle monitor, the sound player, Fabric crash
 * reporting with Answers, and then Calligraphy's default font. ConnectionService.onDestroy reads
 * restarting and keepAlive, and it sets destroyed.
 */
package com.mivetor.anchor;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.utils.SoundPlayer;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import unnamed.AndroidLogger;
import unnamed.BaseApplication;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.NativeLibraryLoader;

public class CeerusApplication extends BaseApplication {
   /**
    * Unlike the other flags, this one is not volatile. When it is false,
    * ConnectionService.onDestroy shuts down networking and resets the keys.
    */
   public static boolean keepAlive = false;
   public static volatile boolean inBackground = false;
   public static volatile boolean loggedIn = false;
   public static volatile boolean restarting = false;
   public static volatile boolean destroyed = false;

   private final String tag = getClass().getSimpleName();
   private final Logger logger = new AndroidLogger();

   /**
    * Initialise the application
    */
   @Override
   public void onCreate() {
      super.onCreate();

      NativeLibraryLoader.getInstance();

      ComponentHolder.INSTANCE.init(this);

      AppLifecycleMonitor.getInstance().register(this);

      SoundPlayer.getInstance(getApplicationContext());

      Fabric.with(this, new Crashlytics(), new Answers());

      CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build());

   }

}
