/*
 * Connects the save-changes dialog's Yes and No views to its onClickYes and onClickNo handlers,
 * and detaches them again. ButterKnife.bind in the fragment builds this object from the inflated
 * layout, failing if either id is missing; unbind then clears the listeners and references.
 */
package com.mivetor.anchor.views.dialogs.savechanges;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class SaveChangesDialogFragment_ViewBinding implements Unbinder {
    private SaveChangesDialogFragment target;

    private View yesButton;
    private View noButton;

    public SaveChangesDialogFragment_ViewBinding(final SaveChangesDialogFragment target, View
            source) {
        this.target = target;

        // BUTTONS
        yesButton = Utils.findRequiredView(source, R.id.d_save_changes_tv_yes, "method 'onClickYes'");
        // The debouncing listener ignores clicks until the main thread re-enables it, so a quick
        // double tap does not notify the listener twice.
        yesButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickYes();
            }
        });

        noButton = Utils.findRequiredView(source, R.id.d_save_changes_tv_no, "method 'onClickNo'");
        noButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNo();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;

        // BUTTONS
        yesButton.setOnClickListener(null);
        yesButton = null;
        noButton.setOnClickListener(null);
        noButton = null;
    }
}
