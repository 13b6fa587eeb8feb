/*
 * Binds a ConfirmationDialogFragment's four text views and routes taps on the yes and no views to
 * onClickConfirm and onClickCancel through debouncing listeners. unbind may be called once. It
 * clears the fragment's view fields and detaches both listeners, so the views no longer reach the
 * fragment.
 */
package com.mivetor.anchor.views.dialogs.confirmation;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class ConfirmationDialogFragment_ViewBinding implements Unbinder {
    private ConfirmationDialogFragment target;

    /**
     * Kept only so unbind can detach the listeners after the fragment's fields are cleared.
     */
    private View noView;
    private View yesView;

    public ConfirmationDialogFragment_ViewBinding(final ConfirmationDialogFragment target, View source) {
        this.target = target;

        View view;
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.d_confirmation_tv_title, "field 'tvTitle'", TextView.class);
        target.tvMessage = Utils.findRequiredViewAsType(source, R.id.d_confirmation_tv_message, "field 'tvMessage'", TextView.class);
        // The no and yes views are both fields and click targets. Each is found once, cast for its
        // field, and stored for unbind.
        view = Utils.findRequiredView(source, R.id.d_confirmation_tv_no, "field 'tvNo' and method 'onClickCancel'");
        target.tvNo = Utils.castView(view, R.id.d_confirmation_tv_no, "field 'tvNo'", TextView.class);
        noView = view;
        // The listener captures target, so the view keeps the fragment reachable until unbind.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.d_confirmation_tv_yes, "field 'tvYes' and method 'onClickConfirm'");
        target.tvYes = Utils.castView(view, R.id.d_confirmation_tv_yes, "field 'tvYes'", TextView.class);
        yesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickConfirm();
            }
        });
    }

    @Override
    public void unbind() {
        ConfirmationDialogFragment target = this.target;
        // A second unbind throws instead of dereferencing view fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvMessage = null;
        target.tvNo = null;
        target.tvYes = null;

        noView.setOnClickListener(null);
        noView = null;
        yesView.setOnClickListener(null);
        yesView = null;
    }
}
