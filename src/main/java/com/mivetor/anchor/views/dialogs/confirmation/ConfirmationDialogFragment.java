/*
 * Shows a yes/no confirmation dialog whose title, message, labels, cancelability, payload and
 * listener are set through setters before it is shown. onCreateView inflates and binds the layout,
 * onViewCreated copies the stored texts into the views, and onStart sizes the window and applies
 * cancel-on-outside-touch. Either button notifies the listener if it is still reachable, then
 * dismisses the dialog. The settings live only in fields, not in the arguments Bundle, so a dialog
 * the system recreates has a null title and message, and onStart dismisses it at once.
 */
package com.mivetor.anchor.views.dialogs.confirmation;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class ConfirmationDialogFragment extends DialogFragment {

    @BindView(R.id.d_confirmation_tv_title)
    TextView tvTitle;

    @BindView(R.id.d_confirmation_tv_message)
    TextView tvMessage;

    @BindView(R.id.d_confirmation_tv_no)
    TextView tvNo;

    @BindView(R.id.d_confirmation_tv_yes)
    TextView tvYes;

    /**
     * Weak, so the dialog never keeps its listener alive. If the listener is absent or collected,
     * the buttons still dismiss the dialog, just without a callback.
     */
    private WeakReference<ConfirmationListener> listener;
    private String title;
    private String message;
    private String yesText;
    private String noText;
    private boolean hideNoButton = false;
    /**
     * A payload handed back unchanged to onConfirmed, so one listener can tell several
     * confirmations apart.
     */
    private Object data = null;
    private boolean cancelable = true;

    public ConfirmationDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.log("onCreateView()");

        // Android requires window features to be requested before the dialog window gets its
        // content, so this is done during view creation rather than in onStart.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.dialog_confirmation, container);
        ButterKnife.bind(this, view);

        this.setCancelable(this.cancelable);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle.setText(title);
        tvMessage.setText(message);

        // A null or empty label falls back to the localized default. For example, setButtons("",
        // null, false) shows both the Yes and No defaults.
        tvYes.setText(yesText != null && yesText.length() > 0
                ? yesText
                : this.getString(R.string.Yes));

        tvNo.setText(noText != null && noText.length() > 0
                ? noText
                : this.getString(R.string.No));

        // Only hides the button. A false flag never sets it back to visible here.
        if (hideNoButton) {
            tvNo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        this.log("onStart()");

        super.onStart();

        Dialog dialog = this.getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Cancel-on-outside-touch uses the same flag that setCancelable stored, so Back and
            // outside touches stay consistent.
            dialog.setCanceledOnTouchOutside(this.cancelable);
        }

        // Runs after the window is sized. If either text is missing, for example when show() is
        // called without setTitleAndMessage, the dialog closes instead of appearing blank.
        if (title == null || message == null) {
            // The state-loss variant lets the dismissal go through even after the host has saved
            // its state.
            this.dismissAllowingStateLoss();
        }
    }

    //region Public methods

    public void setData(Object data) {
        this.data = data;
    }

    public void setTitleAndMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setButtons(String yesText, String noText, boolean hideNoButton) {
        this.yesText = yesText;
        this.noText = noText;
        this.hideNoButton = hideNoButton;
    }

    /**
     * Unlike setButtons, this leaves hideNoButton as it was.
     */
    public void setButtonLabels(String yesText, String noText) {
        this.yesText = yesText;
        this.noText = noText;
    }

    /**
     * Records the flag, which onStart applies to touches outside the dialog; DialogFragment
     * applies it to Back.
     */
    @Override
    public void setCancelable(boolean value) {
        super.setCancelable(value);
        this.cancelable = value;
    }

    /**
     * A null listener clears the reference instead of wrapping null.
     */
    public void setListener(ConfirmationListener listener) {
        this.listener = listener != null
                ? new WeakReference<>(listener)
                : null;
    }

    //endregion

    //region Event handlers and action methods

    @OnClick(R.id.d_confirmation_tv_yes)
    void onClickConfirm() {
        this.log("onClickConfirm()");

        ConfirmationListener listener = this.listener != null
                ? this.listener.get()
                : null;

        if (listener != null) {
            listener.onConfirmed(this.data);
        }

        // Dismisses whether or not a listener was reached, and only after onConfirmed has
        // returned.
        this.dismissAllowingStateLoss();
    }

    @OnClick(R.id.d_confirmation_tv_no)
    void onClickCancel() {
        this.log("onClickCancel()");

        ConfirmationListener listener = this.listener != null
                ? this.listener.get()
                : null;

        if (listener != null) {
            listener.onCancelled();
        }

        // The No path dismisses the same way but never passes data to the listener.
        this.dismissAllowingStateLoss();
    }

    //endregion

    //region Private methods

    private void log(String message) {
    }

    //endregion
}
