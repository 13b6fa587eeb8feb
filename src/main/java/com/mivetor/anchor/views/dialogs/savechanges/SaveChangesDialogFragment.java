package com.mivetor.anchor.views.dialogs.savechanges;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;

import java.lang.ref.WeakReference;

/**
 * This class represents a modal dialog that asks the user to select "Yes" or "No" in response to
 * whether or not they want to save their changes.
 */
public class SaveChangesDialogFragment extends DialogFragment {
    // PRIVATE FIELDS

    private WeakReference<SaveChangesListener> listenerRef;

    // LIFECYCLE OVERRIDES: Fragment

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Removes the title bar, inflates the layout and binds the click handlers.
        // requestFeature() must run before the dialog's content is set, which DialogFragment does
        // only after this method returns.
        log("onCreateView()");
        // Remove the default title bar of the dialog.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_save_changes, container);
        ButterKnife.bind(this, view);
        // Back press dismisses the dialog without notifying the listener, so neither Yes nor No is
        // reported.
        setCancelable(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        log("onStart()");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                // Runs after super.onStart(), which shows the dialog, so the window exists. Full
                // screen width, height fitted to the buttons.
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // A tap outside also dismisses silently, with no listener callback.
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onResume() {
        log("onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        log("onPause()");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        log("onDestroyView()");
        super.onDestroyView();
    }

    // PUBLIC METHODS

    public void setListener(final SaveChangesListener listener) {
        // Held weakly so the dialog never keeps the listener alive. Null clears it. The reference
        // is not saved in the instance state, so a recreated dialog has no listener until this is
        // called again.
        listenerRef = listener != null ? new WeakReference<>(listener) : null;
    }

    // CALLBACKS: OnClick - View

    @OnClick(R.id.d_save_changes_tv_yes)
    void onClickYes() {
        log("onClickYes()");
        // Get a reference to the listener, if it still exists.
        SaveChangesListener listener = listenerRef != null ? listenerRef.get() : null;
        // Notify it that the Yes button was pressed.
        if (listener != null) {
            // The listener is notified before dismissing. A collected listener just gets no call.
            listener.onSaveChangesYes();
        }
        // Allows state loss so a click arriving after the host saved its state does not throw.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.d_save_changes_tv_no)
    void onClickNo() {
        log("onClickNo()");
        // Get a reference to the listener, if it still exists.
        SaveChangesListener listener = listenerRef != null ? listenerRef.get() : null;
        // Notify it that the No button was pressed.
        if (listener != null) {
            listener.onSaveChangesNo();
        }
        dismissAllowingStateLoss();
    }

    // PRIVATE METHODS

    // Logging hook; does nothing.
    private void log(String msg) {}
}
