package com.mivetor.anchor.views.adapters;

import unnamed.ChatMessage;

public interface ConversationProvider {
    ChatMessage findConversation(String groupId);

    void clearConversation(String groupId);
}
