/*
 * Shows a cancelable, titleless, full-width dialog from the dialog_new_message layout that offers
 * a personal message, a group message or cancel. The caller sets a callback before showing it.
 * Binding in onCreateView wires the three buttons to onClickPersonal, onClickGroup and
 * onClickCancel. Each reports its choice to the callback, if it is still reachable, and then
 * dismisses the dialog. Closing by touching outside or pressing back reaches none of them.
 */
package com.mivetor.anchor.views.dialogs.newmessage;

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

public class NewMessageDialogFragment extends DialogFragment {

    /**
     * Held weakly so the dialog does not keep its caller alive; it is null when no listener was
     * set.
     */
    private WeakReference<NewMessageCallback> listener;

    /* Lifecycle ******************************************************************************** */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");

        // Get a reference to the dialog and set features
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A window feature must be requested before content is added to the window, so this
            // runs before the layout is inflated and handed to the dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Inflate and bind
        View rootView = inflater.inflate(R.layout.dialog_new_message, container);
        // Attaches click handlers to all three buttons; this throws if any of their ids is missing
        // from the layout.
        ButterKnife.bind(this, rootView);

        // Set up state
        setCancelable(true);

        return rootView;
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
            // This runs after super.onStart has shown the dialog, so the size set here replaces
            // the window's default size.
            if (dialog.getWindow() != null) {
                // Set the dialog width to match parent and height to wrap content
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Allow the user to cancel the dialog by touching outside of it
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

    /* Properties ******************************************************************************* */

    public void setListener(NewMessageCallback listener) {
        // A null listener is stored as null rather than wrapped, so the click methods treat an
        // unset listener and a collected one alike.
        this.listener = listener != null ? new WeakReference<>(listener) : null;
    }

    /* Actions ********************************************************************************** */

    @OnClick(R.id.d_new_message_tv_personal)
    void onClickPersonal() {
        log("onClickPersonal()");
        // Reads the referent once into a local, so it cannot be cleared between the null check and
        // the call.
        NewMessageCallback listener = this.listener != null ? this.listener.get() : null;
        if (listener != null) {
            listener.onPersonal();
        }
        // Dismisses after the callback returns; the state-loss variant does not throw if the
        // fragment's state was already saved.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.d_new_message_tv_group)
    void onClickGroup() {
        log("onClickGroup()");
        NewMessageCallback listener = this.listener != null ? this.listener.get() : null;
        if (listener != null) {
            listener.onGroup();
        }
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.d_new_message_tv_cancel)
    void onClickCancel() {
        log("onClickCancel()");
        NewMessageCallback listener = this.listener != null ? this.listener.get() : null;
        if (listener != null) {
            listener.onCancel();
        }
        dismissAllowingStateLoss();
    }

    private void log(String message) {}
}
