package com.mivetor.anchor.views.dialogs.progress;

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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;

/**
 * Progress dialog that shows a message and cannot be dismissed by the user. setMessage must be
 * called before it is shown.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * A null value makes the dialog dismiss itself in onStart.
     */
    private String message;
    @BindView(R.id.d_progress_cpv) CircularProgressView cpvView;
    @BindView(R.id.d_progress_tv_message) TextView tvMessage;

    /* Lifecycle ******************************************************************************** */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");

        // Get a reference to the dialog and set features
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate and bind
        View rootView = inflater.inflate(R.layout.dialog_progress, container);
        ButterKnife.bind(this, rootView);

        // Set up state
        setCancelable(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound at this point. Calling setMessage later does not change the text shown.
        tvMessage.setText(message);
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                // Set the dialog width to match parent and height to wrap content
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Keep the dialog open when the user touches outside of it
            dialog.setCanceledOnTouchOutside(false);
        }
        // Nothing to show without a message
        if (message == null) {
            // This check runs on every start, not only the first one.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. onPause calls stopAnimation on the same view.
        cpvView.startAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        cpvView.stopAnimation();
    }

    /* Properties ******************************************************************************* */

    public void setMessage(String message) {
        // Read only in onViewCreated and onStart, so it must be set before the dialog is shown.
        this.message = message;
    }

    private void log(String message) {}
}
