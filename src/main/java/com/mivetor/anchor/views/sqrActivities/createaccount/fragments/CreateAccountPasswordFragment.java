/*
 * Collects the password on one page of the account-creation flow. onCreateView inflates and binds
 * the layout, and onViewCreated makes the fragment the field's editor-action listener. Enter or
 * Done then calls goToNextPageIfPossible. That method rejects a password that is empty after
 * trimming. Otherwise it hides the keyboard and passes the password to the host
 * CreateAccountActivity. The remaining hooks toggle the field, and on this page the loading hooks
 * only log.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.os.Bundle;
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

public class CreateAccountPasswordFragment extends CreateAccountFragment implements TextView.OnEditorActionListener {

    @BindView(R.id.f_create_account_password_rl_root)
    RelativeLayout rlRoot;

    @BindView(R.id.f_create_account_password_et)
    EditText etPassword;

    public static CreateAccountPasswordFragment newInstance()
    {
        CreateAccountPasswordFragment fragment = new CreateAccountPasswordFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binding here sets rlRoot and etPassword before onViewCreated calls initializeViews, which
     * dereferences etPassword.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_create_account_password, container, false);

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
        etPassword.setOnEditorActionListener(this);
    }

    /**
     * Trimming applies only to this test, so a password of only spaces is rejected with the
     * empty-password toast. Any other non-empty text passes, with no length or character rule.
     */
    private boolean checkPassword()
    {
        boolean isOk = false;
        String password = etPassword.getText().toString().trim();

        // Check password.
        if(password.length() == 0) {
            // Empty string.
            log("checkPassword() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_password), Toast.LENGTH_SHORT).show();
        } else {
            // Password ok.
            isOk = true;
            log("checkPassword() ok");
        }

        return isOk;
    }

    // Debug log hook; does nothing in this build.
    private void log(String pLog)
    {
    }

    /**
     * The password is passed exactly as typed, so leading and trailing spaces are kept. For
     * example, " pw " reaches onPasswordEntered unchanged. getActivity() must be a
     * CreateAccountActivity, or the cast throws.
     */
    @Override
    public void goToNextPageIfPossible() {
        log("goToNextPageIfPossible()");

        // Check password.
        if(checkPassword()) {
            // Focus moves to the root layout before hideSoftKeyboard is given the current focus,
            // so the password field no longer holds it.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

            ((CreateAccountActivity)getActivity()).onPasswordEntered(etPassword.getText().toString());
        }
    }

    /**
     * The null checks here and in enableInteractions let the host call these hooks while
     * etPassword is unbound.
     */
    @Override
    public void disableInteractions() {
        log("disableInteractions()");

        // Disable password field.
        if(etPassword != null) {
            etPassword.setEnabled(false);
        }
    }

    @Override
    public void enableInteractions() {
        log("enableInteractions()");

        // Enable password field.
        if(etPassword != null) {
            etPassword.setEnabled(true);
        }
    }

    /**
     * No loading view is bound on this page, so both loading hooks only log.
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
            // Password.
            case R.id.f_create_account_password_et:
                // This passes for a hardware Enter key-down or an IME Done action with a null
                // event. A key-up fails the first test, so one press calls goToNextPageIfPossible
                // once.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPageIfPossible();
                    return true;
                }
                break;

            default:break;
        }
        // Unmatched actions and other view ids return false and go to the system's default
        // handling.
        return false;
    }
}
