/*
 * Phone number entry page hosted by LoginActivity. goToNextPage accepts the number only when its
 * trimmed text is non-empty, then moves focus to the root, hides the keyboard and calls the
 * activity's onPhoneNumberEntered; pressing Enter or Done in the field takes the same path. The
 * create-account and change-account links likewise hide the keyboard and hand off to activity
 * methods. The public setters and toggles null-check their views, so the activity may call them
 * before the view is bound. The first time the empty field gains focus it is pre-filled with an
 * initial format string.
 */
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
import butterknife.OnFocusChange;

import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;

public class LoginPhoneNumberFragment extends Fragment implements TextView.OnEditorActionListener {
    @BindView(R.id.f_login_phone_number_rl_root) RelativeLayout rlRoot;
    @BindView(R.id.f_login_phone_number_et) EditText etPhoneNumber;
    @BindView(R.id.f_login_phone_number_tv_change_account) TextView tvChangeAccount;
    @BindView(R.id.f_login_phone_number_tv_not_yet_registered) TextView tvNotYetRegistered;
    @BindView(R.id.f_login_phone_number_tv_create_account) TextView tvCreateAccount;

    /**
     * Set in onCreate and cleared by the first pre-fill; it is not reset when the view is
     * recreated, so the pre-fill happens at most once per onCreate.
     */
    private boolean firstFocusPending;


    public static LoginPhoneNumberFragment newInstance(){
        LoginPhoneNumberFragment fragment = new LoginPhoneNumberFragment();
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public LoginPhoneNumberFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstFocusPending = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_login_phone_number, container, false);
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
        // Routes keyboard actions from the field to onEditorAction below.
        etPhoneNumber.setOnEditorActionListener(this);
    }

    private boolean isPhoneNumberValid(){
        // Whitespace-only input counts as empty: "   " trims to length 0, so a toast is shown and
        // false returned.
        if (etPhoneNumber.getText().toString().trim().length() == 0){
            log("checkPhoneNumber() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_mobile_phone_number), Toast.LENGTH_SHORT).show();
            return false;
        }else {
            log("checkPhoneNumber() ok");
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
        boolean isPhoneNumberValid = isPhoneNumberValid();
        if (isPhoneNumberValid) {
            // Moving focus to the root takes it off the field before the keyboard is hidden; the
            // cast assumes the host activity is a LoginActivity.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
            ((LoginActivity)getActivity()).onPhoneNumberEntered();
        }
    }

    public String getPhoneNumber(){
        // Trimmed the same way as the validation check.
        return etPhoneNumber.getText().toString().trim();
    }

    public void requestPhoneFocus(){
        if(etPhoneNumber != null) {
            // The cursor goes to the end of the untrimmed text.
            etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
            // Focus and keyboard are requested 150 ms later on the calling thread's looper, so
            // this must be called on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    etPhoneNumber.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etPhoneNumber, 0);
                }
            }, 150);

        }
    }

    public void hideChangeAccount(){
        if(tvChangeAccount != null) {
            // GONE also removes the link from layout, not only from view.
            tvChangeAccount.setVisibility(View.GONE);
        }
    }

    public void showChangeAccount(){
        if(tvChangeAccount != null) {
            tvChangeAccount.setVisibility(View.VISIBLE);
        }
    }

    public void setPhoneNumber(String phoneNumber){
        if(etPhoneNumber != null) {
            etPhoneNumber.setText(phoneNumber);
        }
    }

    public void disablePhoneInput(){
        if(etPhoneNumber != null) {
            etPhoneNumber.setEnabled(false);
        }
    }

    public void enablePhoneInput(){
        if(etPhoneNumber != null) {
            etPhoneNumber.setEnabled(true);
        }
    }

    public boolean isChangeAccountVisible(){
        // Reports false when the view is not bound.
        return tvChangeAccount != null && tvChangeAccount.getVisibility() == View.VISIBLE;
    }

    /**
     * Disables both create-account links, the change-account link and the phone field;
     * enableOptions re-enables exactly these four.
     */
    public void disableOptions(){
        if(tvNotYetRegistered != null) {
            tvNotYetRegistered.setEnabled(false);
        }
        if(tvCreateAccount != null) {
            tvCreateAccount.setEnabled(false);
        }
        if(tvChangeAccount != null) {
            tvChangeAccount.setEnabled(false);
        }
        if(etPhoneNumber != null) {
            etPhoneNumber.setEnabled(false);
        }
    }

    public void enableOptions(){
        if(tvNotYetRegistered != null) {
            tvNotYetRegistered.setEnabled(true);
        }
        if(tvCreateAccount != null) {
            tvCreateAccount.setEnabled(true);
        }
        if(tvChangeAccount != null) {
            tvChangeAccount.setEnabled(true);
        }
        if(etPhoneNumber != null) {
            etPhoneNumber.setEnabled(true);
        }
    }


    //----------------------------------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------------------------------

    @OnClick({R.id.f_login_phone_number_tv_not_yet_registered, R.id.f_login_phone_number_tv_create_account})
    void onClickCreateAccount(){
        log("onClickCreateAccount()");
        // Same focus-then-hide-keyboard sequence as goToNextPage before handing off to the
        // activity.
        rlRoot.requestFocus();
        KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
        ((LoginActivity)getActivity()).openRegistration();
    }

    @OnClick(R.id.f_login_phone_number_tv_change_account)
    void onClickChangeAccount(){
        log("onClickChangeAccount()");
        rlRoot.requestFocus();
        KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
        ((LoginActivity)getActivity()).showChangeAccountDialog();
    }

    // Pre-fills the initial number format the first time the empty field gains focus
    @OnFocusChange(R.id.f_login_phone_number_et) void onFocusChangePhoneNumber(boolean isFocused) {
        // All three must hold; once pre-filled, the flag stays false, so if the user clears the
        // field and refocuses it, nothing is filled again.
        if (firstFocusPending && isFocused && etPhoneNumber.getText().toString().length() == 0) {
            firstFocusPending = false;
            etPhoneNumber.setText(getString(R.string.f_login_phone_number_initial_format));
            // Places the cursor after the pre-filled text so typing continues from there.
            etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean result = false;
        // Only the phone field is handled; any other id returns false and leaves the action to
        // default handling.
        switch (v.getId()) {
            case R.id.f_login_phone_number_et:
                // Traced: a soft keyboard Done with a null event gives true && (false || true), so
                // it proceeds; a hardware Enter fires on ACTION_DOWN but not on its ACTION_UP, so
                // one press triggers once; a null event with any other action id gives false.
                if ((event == null
                        || event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPage();
                    // Returning true marks the action as consumed.
                    result = true;
                }
                break;
        }
        return result;
    }
}
