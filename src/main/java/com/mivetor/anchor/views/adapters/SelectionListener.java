package com.mivetor.anchor.views.adapters;

import unnamed.CallHistoryEntry2;

public interface SelectionListener {
    void reset();

    boolean matchesFilter(CallHistoryEntry2 callRecord);
}
