/*
 * Callback that receives the trimmed name and the dialog's group id.
 */
package com.mivetor.anchor.views.dialogs.creategroupchat;

public interface CreateGroupChatListener {

  void onConfirm(String groupName, String groupId);
}
