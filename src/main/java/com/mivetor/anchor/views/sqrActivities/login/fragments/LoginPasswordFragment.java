package com.mivetor.anchor.views.sqrActivities.login.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;

/**
 * Password step of the login flow. It must be hosted by LoginActivity, because goToNextPage casts
 * the activity to that type.
 */
public class LoginPasswordFragment extends Fragment implements TextView.OnEditorActionListener{
    @BindView(R.id.f_login_password_rl_root) RelativeLayout rlRoot;
    @BindView(R.id.f_login_password_et) EditText etPassword;
    @BindView(R.id.f_login_password_tv_which) TextView tvWhichPassword;
    @BindView(R.id.f_login_password_tv_forgot) TextView tvForgotPassword;
    @BindView(R.id.f_login_password_tv_error) TextView tvError;


    public static LoginPasswordFragment newInstance(){
        LoginPasswordFragment fragment = new LoginPasswordFragment();
        return fragment;
    }

    public LoginPasswordFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the returned view
        // itself.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_login_password, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews();
    }


    //----------------------------------------------------------------------------------------------
    // General
    //----------------------------------------------------------------------------------------------

    private void initializeViews() {
        log("initializeViews()");
        // The keyboard's Done and Enter keys reach onEditorAction through this listener.
        etPassword.setOnEditorActionListener(this);
    }

    private boolean isPasswordValid(){
        // Text that is only spaces counts as empty. Otherwise the text is accepted whatever its
        // length.
        if (etPassword.getText().toString().trim().length() == 0){
            log("checkPassword() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_password), Toast.LENGTH_SHORT).show();
            return false;
        }else {
            log("checkPassword() ok");
            return true;
        }
    }


    //----------------------------------------------------------------------------------------------
    // Logs
    //----------------------------------------------------------------------------------------------

    private void log(String s){
    }


    //----------------------------------------------------------------------------------------------
    // Interface
    //----------------------------------------------------------------------------------------------

    public void goToNextPage() {
        log("goToNextPageIfPossible()");
        boolean arePasswordsValid = isPasswordValid();
        // Focus leaves the field before the keyboard is hidden. Only a non-blank password moves
        // LoginActivity on to the next step.
        if (arePasswordsValid) {
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
            ((LoginActivity)getActivity()).onPasswordEntered();
        }
    }

    /**
     * Unlike the validity check, this returns the text untrimmed, so "  pw " gives five
     * characters. It needs the view to be bound.
     */
    public char[] getPassword(){
        return etPassword.getText().toString().toCharArray();
    }

    public void setPassword(String password){
        if(etPassword != null) {
            etPassword.setText(password);
            // Puts the cursor after the last character, e.g. at 8 for an 8-character password.
            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

    public void requestPasswordFocus(){
        if(etPassword != null) {
            etPassword.setSelection(etPassword.getText().toString().length());
            // Runs 150 ms later on the calling thread's looper, so this must be called from a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    etPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etPassword, 0);
                }
            }, 150);
        }
    }

    /**
     * The null checks make this a no-op when no view is bound. The same holds for enableInputs.
     */
    public void disableInputs(){
        if(tvWhichPassword != null) {
            tvWhichPassword.setEnabled(false);
        }
        if(tvForgotPassword != null) {
            tvForgotPassword.setEnabled(false);
        }
        if(etPassword != null) {
            etPassword.setEnabled(false);
        }
    }

    public void enableInputs(){
        if(tvWhichPassword != null) {
            tvWhichPassword.setEnabled(true);
        }
        if(tvForgotPassword != null) {
            tvForgotPassword.setEnabled(true);
        }
        if(etPassword != null) {
            etPassword.setEnabled(true);
        }
    }

    public void showError(String message){
        // Has no null check, so call it only while the view is bound.
        tvError.setText(message);
    }


    //----------------------------------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------------------------------

    @OnClick({R.id.f_login_password_tv_which, R.id.f_login_password_tv_forgot})
    void onClickForgotPassword(){
        log("onClickForgotPassword()");
        // Focus moves to the root first, so the keyboard is hidden for whatever view holds focus
        // afterwards.
        rlRoot.requestFocus();
        KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
        // Nothing for right now..
        Toast.makeText(getContext(), "TODO: forgot password", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean result = false;
        switch (v.getId()) {
            case R.id.f_login_password_et:
                // Fires when an IME sends Done with no key event, or on the key-down of Enter. The
                // key-up of Enter is ignored, so one press advances only once. A null event with
                // any action other than Done does nothing.
                if ((event == null
                        || event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPage();
                    // Returning true consumes the action, so the editor does not handle it
                    // further.
                    result = true;
                }
                break;
        }
        return result;
    }
}
