/*
 * Receives which button closed a confirmation dialog, plus its payload.
 */
package com.mivetor.anchor.views.dialogs.confirmation;

public interface ConfirmationListener {

    void onConfirmed(Object data);
    void onCancelled();
}
