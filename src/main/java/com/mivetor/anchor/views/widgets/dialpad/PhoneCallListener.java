/*
 * Receives the dialed string when the dial pad's call key is tapped.
 */
package com.mivetor.anchor.views.widgets.dialpad;

public interface PhoneCallListener {
    void onCallRequested(String number);
}
