package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class (the analytics SDK is not served): a kit is a part that
 * Fabric.with starts.
 */
public abstract class Kit {

    /** Called once by Fabric.with. */
    protected abstract void onStart(android.content.Context context);
}
