package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (the analytics SDK is not served here): it starts the kits it
 * is given, which write to the Android log instead of a remote service.
 */
public final class Fabric {

    private static volatile boolean initialized;

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
        initialized = true;
    }

    /** Whether with() has run. */
    public static boolean isInitialized() {
        return initialized;
    }
}
