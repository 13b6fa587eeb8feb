package com.mivetor.anchor.views.dialogs.newmessage;

/**
 * Implementations are held weakly by the dialog, so the caller must keep them referenced.
 */
public interface NewMessageCallback {
    /**
     * Callback for creating a new personal message.
     */
    void onPersonal();

    /**
     * Callback for creating a new group message.
     */
    void onGroup();

    /**
     * Callback for canceling message creation.
     */
    void onCancel();
}
