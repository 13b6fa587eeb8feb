package com.mivetor.anchor.views.dialogs.termsofuseagreement;

/**
 * One of these is called per decision, and only while the listener is still referenced.
 */
public interface TermsOfUseListener {
    /**
     * If the user selects the accept button.
     */
    void onAccept();

    /**
     * If the user selects the decline button.
     */
    void onDecline();
}
