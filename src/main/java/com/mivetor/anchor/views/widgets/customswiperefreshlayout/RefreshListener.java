/*
 * Callbacks fired when a pull refresh starts and when its reset completes.
 */
package com.mivetor.anchor.views.widgets.customswiperefreshlayout;

public abstract class RefreshListener {
    public abstract void onRefresh();
    public abstract void onRefreshComplete();
}
