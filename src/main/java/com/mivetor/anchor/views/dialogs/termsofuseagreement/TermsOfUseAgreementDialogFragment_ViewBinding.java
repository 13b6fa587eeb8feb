/*
 * Binds the terms-of-use dialog's message text view into its tvMessage field and connects the
 * Decline and Accept views to onClickDecline and onClickAccept. The constructor runs during
 * ButterKnife.bind in onCreateView, so tvMessage is set before onViewCreated writes the terms text
 * into it. unbind reverses all of this once and throws if called again.
 */
package com.mivetor.anchor.views.dialogs.termsofuseagreement;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivetor.anchor.R;

public class TermsOfUseAgreementDialogFragment_ViewBinding implements Unbinder {
    private TermsOfUseAgreementDialogFragment target;

    private View declineButton;
    private View acceptButton;

    public TermsOfUseAgreementDialogFragment_ViewBinding(final TermsOfUseAgreementDialogFragment
            target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not a TextView, rather
        // than leaving the field null.
        target.tvMessage =
                Utils.findRequiredViewAsType(source, R.id.d_toua_tv_message, "field 'tvMessage'",
                        TextView.class);

        // BUTTONS
        declineButton = Utils.findRequiredView(source, R.id.d_toua_tv_decline,
                "method 'onClickDecline'");
        declineButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDecline();
            }
        });

        acceptButton = Utils.findRequiredView(source, R.id.d_toua_tv_accept,
                "method 'onClickAccept'");
        acceptButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAccept();
            }
        });
    }

    @Override
    public void unbind() {
        // Copied to a local so the fragment's tvMessage can still be cleared after this.target is
        // nulled.
        TermsOfUseAgreementDialogFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvMessage = null;

        // BUTTONS
        declineButton.setOnClickListener(null);
        declineButton = null;
        acceptButton.setOnClickListener(null);
        acceptButton = null;
    }
}
