package com.mivetor.anchor.views.dialogs.inviteuser;

/**
 * The dialog holds implementations weakly, so callers must keep their own reference.
 */
public interface InviteUserCallback {
    /**
     * Callback for user invitation.
     *
     * @param invitee The user to invite.
     */
    void onInvite(String invitee);

    /**
     * Callback for canceling user invitation.
     */
    void onCancel();
}
