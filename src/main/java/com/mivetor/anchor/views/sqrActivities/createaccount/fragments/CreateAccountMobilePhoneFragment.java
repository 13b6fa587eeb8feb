/*
 * Collects the mobile phone number on one page of the account-creation flow, and shows a loading
 * view while the host works. onViewCreated binds the layout and registers the fragment as the
 * field's editor-action listener. Enter or Done then calls goToNextPageIfPossible. That method
 * accepts any number that is non-empty after trimming, hides the keyboard and passes the number to
 * the host CreateAccountActivity. showLoading and hideLoading toggle llLoading, and the enable and
 * disable hooks toggle the field. The lifecycle overrides only log before calling super.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;

public class CreateAccountMobilePhoneFragment extends CreateAccountFragment implements TextView.OnEditorActionListener {

    @BindView(R.id.f_create_account_mobile_phone_rl_root)
    RelativeLayout rlRoot;

    /**
     * This is the only loading view among these pages. It is shown and hidden by the loading
     * hooks, and its starting visibility comes from the layout.
     */
    @BindView(R.id.f_create_account_mobile_phone_ll_loading)
    LinearLayout llLoading;

    @BindView(R.id.f_create_account_mobile_phone_et)
    EditText etMobilePhoneNumber;

    public static CreateAccountMobilePhoneFragment newInstance()
    {
        CreateAccountMobilePhoneFragment createAccountMobilePhoneFragment = new CreateAccountMobilePhoneFragment();
        return createAccountMobilePhoneFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");

        // Create view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_create_account_mobile_phone, container, false);

        return view;
    }

    /**
     * Binding has to come before initializeViews, which sets the listener on etMobilePhoneNumber.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Bind butter knife.
        ButterKnife.bind(this, view);

        // Initialize views.
        initializeViews();
    }

    @Override
    public void onDestroyView() {
        log("onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    /**
     * Like onDestroyView and onDestroy, this only logs and defers to the superclass.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        log("onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    private void initializeViews()
    {
        log("initializeViews()");
        etMobilePhoneNumber.setOnEditorActionListener(this);
    }

    /**
     * Only emptiness is checked: "   " trims to empty and shows the error toast, while any other
     * text, digits or not, passes.
     */
    private boolean checkMobilePhoneNumber()
    {
        boolean isOk = false;
        String mobilePhoneNumber = etMobilePhoneNumber.getText().toString().trim();

        if(mobilePhoneNumber.length() == 0) {
            // Empty string.
            log("checkMobilePhoneNumber() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_mobile_phone_number), Toast.LENGTH_SHORT).show();
        } else {
            // Mobile phone number ok.
            isOk = true;
            log("checkMobilePhoneNumber() ok");
        }

        return isOk;
    }

    // Debug log hook; does nothing in this build.
    private void log(String pLog)
    {
    }

    /**
     * The number is passed as typed, so surrounding spaces reach onMobilePhoneNumberEntered even
     * though the check trimmed them. getActivity() must be a CreateAccountActivity, or the cast
     * throws.
     */
    @Override
    public void goToNextPageIfPossible() {
        log("goToNextPageIfPossible()");

        // Check mobile phone number
        if(checkMobilePhoneNumber()) {
            // Requesting focus on the root layout first takes it off the edit field before
            // hideSoftKeyboard receives the current focus.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

            // Notify activity.
            ((CreateAccountActivity)getActivity()).onMobilePhoneNumberEntered(etMobilePhoneNumber.getText().toString());
        }
    }

    /**
     * The null checks here and in enableInteractions cover calls made while the views are unbound.
     */
    @Override
    public void disableInteractions() {
        log("disableInteractions()");

        // Disable mobile phone number field.
        if(etMobilePhoneNumber != null) {
            etMobilePhoneNumber.setEnabled(false);
        }
    }

    @Override
    public void enableInteractions() {
        log("enableInteractions()");

        // Enable mobile phone number field.
        if(etMobilePhoneNumber != null) {
            etMobilePhoneNumber.setEnabled(true);
        }
    }

    /**
     * The null check lets the host call this before the view is bound or after unbind without a
     * NullPointerException.
     */
    @Override
    public void showLoading() {
        log("showLoading()");
        if(llLoading != null) {
            llLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        log("hideLoading()");
        if(llLoading != null) {
            // INVISIBLE hides the loading view but keeps its space in the layout, so the other
            // views do not shift when it toggles.
            llLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId())
        {
            // Mobile phone number.
            case R.id.f_create_account_mobile_phone_et:
                // This passes for a hardware Enter key-down or an IME Done action with a null
                // event. A key-up fails and returns false, so one press submits once.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPageIfPossible();
                    return true;
                } else {
                    return false;
                }

            default:break;
        }
        return false;
    }
}
