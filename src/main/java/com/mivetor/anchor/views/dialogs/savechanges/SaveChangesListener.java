package com.mivetor.anchor.views.dialogs.savechanges;

/**
 * Receives at most one call per dialog, and none if the dialog is cancelled.
 */
public interface SaveChangesListener {
    /**
     * If the user selects the yes button.
     */
    void onSaveChangesYes();

    /**
     * If the user selects the no button.
     */
    void onSaveChangesNo();
}
