package com.crashlytics.android.answers;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Answers analytics kit (not served here): events go to the Android log under
 * the tag "Answers".
 */
public class Answers extends Kit {

    private static Answers instance;

    public Answers() {
        instance = this;
    }

    @Override
    protected void onStart(Context context) {
        Log.i("Answers", "analytics to the log");
    }

    /** The kit that Fabric.with started, or a new one if none was. */
    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
