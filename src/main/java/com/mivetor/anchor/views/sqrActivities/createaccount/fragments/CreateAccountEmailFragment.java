/*
 * Collects and checks the email address on one page of the account-creation flow. onCreateView
 * inflates and binds the layout, and onViewCreated registers the fragment as the field's
 * editor-action listener. Pressing Enter or Done then calls goToNextPageIfPossible. That method
 * accepts the address only if it is non-empty after trimming and matches Android's email pattern.
 * It then hides the keyboard and passes the trimmed address to the host CreateAccountActivity. The
 * remaining hooks toggle the field, and the loading hooks only log.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;

public class CreateAccountEmailFragment extends CreateAccountFragment implements TextView.OnEditorActionListener {

    @BindView(R.id.f_create_account_email_rl_root)
    RelativeLayout rlRoot;

    @BindView(R.id.f_create_account_email_et_email)
    EditText etEmail;

    public static CreateAccountEmailFragment newInstance()
    {
        CreateAccountEmailFragment fragment = new CreateAccountEmailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binding inside onCreateView sets rlRoot and etEmail before onViewCreated calls
     * initializeViews, which uses etEmail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_create_account_email, container, false);

        // Bind butter knife.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views.
        initializeViews();
    }

    private void initializeViews()
    {
        log("initializeViews()");
        etEmail.setOnEditorActionListener(this);
    }

    private boolean checkEmail()
    {
        boolean isOk = false;
        String email = etEmail.getText().toString().trim();

        if(email.length() == 0) {
            // Empty string.
            log("checkEmail() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_email), Toast.LENGTH_SHORT).show();
        } else {
            // Validate email.
            if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                log("checkEmail() pattern not ok");
                Toast.makeText(getContext(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
            } else {
                // Email ok.
                isOk = true;
                log("checkEmail() ok");
            }
        }

        return isOk;
    }

    // Debug log hook; does nothing in this build.
    private void log(String pLog)
    {
    }

    @Override
    public void goToNextPageIfPossible() {
        log("goToNextPageIfPossible()");

        // Check email.
        if(checkEmail()) {
            // Taking focus away from the field first means the view given to hideSoftKeyboard is
            // the one focused after that request.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

            ((CreateAccountActivity)getActivity()).onEmailEntered(etEmail.getText().toString().trim());
        }
    }

    /**
     * The null check covers calls made while etEmail is unbound, either before the view exists or
     * after unbind.
     */
    @Override
    public void disableInteractions() {
        log("disableInteractions()");

        // Disable email field.
        if(etEmail != null) {
            etEmail.setEnabled(false);
        }
    }

    @Override
    public void enableInteractions() {
        log("enableInteractions()");

        // Enable email field.
        if(etEmail != null) {
            etEmail.setEnabled(true);
        }
    }

    /**
     * No loading indicator is bound on this page, so both loading hooks only log.
     */
    @Override
    public void showLoading() {
        log("showLoading()");
    }

    @Override
    public void hideLoading() {
        log("hideLoading()");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId())
        {
            // Email.
            case R.id.f_create_account_email_et_email:
                // This passes for a hardware Enter key-down or for an IME Done action, which
                // usually has a null event. A key-up fails the first condition, so the page change
                // is not triggered twice for one press.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPageIfPossible();
                    return true;
                }
                break;

            default:break;
        }
        // Any other view id, or an action that did not match, falls through here, and the system
        // handles it.
        return false;
    }
}
