package com.mivetor.anchor.views.dialogs.termsofuseagreement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;

import java.lang.ref.WeakReference;

import unnamed.AssetTextReader;

/**
 * This class represents a modal dialog that asks the user to agree to the terms of use.
 */
public class TermsOfUseAgreementDialogFragment extends DialogFragment {
    // VIEWS

    @BindView(R.id.d_toua_tv_message)
    TextView tvMessage;

    // PRIVATE FIELDS

    private WeakReference<TermsOfUseListener> listenerRef;

    // LIFECYCLE OVERRIDES: Fragment

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        log("onCreateView()");
        // Remove the default title bar of the dialog.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            // Removes the title bar and inflates the layout. requestFeature() must precede the
            // dialog's content being set, which happens after this method returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_terms_of_use_agreement, container);
        ButterKnife.bind(this, view);
        // Together with the setting in onStart(), neither back press nor outside taps dismiss the
        // dialog. It closes only through Accept or Decline.
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tvMessage is bound in onCreateView(), so it is non-null here. The terms are re-read and
        // re-parsed each time the view is recreated.
        AssetTextReader textReader = new AssetTextReader();
        String htmlString = textReader.readTermsHtml();
        tvMessage.setText(Html.fromHtml(htmlString));
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    // PUBLIC METHODS

    public void setListener(final TermsOfUseListener listener) {
        // Weak reference, cleared by null. The reference is not restored after recreation, so a
        // recreated dialog notifies no one until this is called again.
        listenerRef = listener != null ? new WeakReference<>(listener) : null;
    }

    // CALLBACKS: OnClick - View

    @OnClick(R.id.d_toua_tv_decline)
    void onClickDecline() {
        log("onClickDecline()");
        // Get a reference to the listener, if it still exists.
        TermsOfUseListener listener = listenerRef != null ? listenerRef.get() : null;
        // Notify it that the Decline button was pressed.
        if (listener != null) {
            listener.onDecline();
        }
        // The listener is called before dismissing. Allowing state loss avoids an exception if the
        // host has already saved its state.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.d_toua_tv_accept)
    void onClickAccept() {
        log("onClickAccept()");
        // Get a reference to the listener, if it still exists.
        TermsOfUseListener listener = listenerRef != null ? listenerRef.get() : null;
        // Notify it that the Accept button was pressed.
        if (listener != null) {
            listener.onAccept();
        }
        dismissAllowingStateLoss();
    }

    // PRIVATE METHODS

    // Logging hook; does nothing.
    private void log(String msg) {}
}
