package com.mivetor.anchor.views.adapters;

public interface MessageFilter {
    boolean hasTypingUser(String groupId, String userWaId);
}
