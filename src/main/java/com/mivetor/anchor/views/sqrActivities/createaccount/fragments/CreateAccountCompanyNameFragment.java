/*
 * Collects the company name on one page of the account-creation flow. onCreateView inflates and
 * binds the layout. onViewCreated then makes the fragment the field's editor-action listener, so
 * pressing Enter or Done calls goToNextPageIfPossible. That method checks the text and, only if it
 * is non-empty after trimming, hides the keyboard and passes the name to the host
 * CreateAccountActivity. The enable, disable and loading methods implement the
 * CreateAccountFragment hooks, and on this page the loading hooks only log.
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

public class CreateAccountCompanyNameFragment extends CreateAccountFragment implements TextView.OnEditorActionListener {

    @BindView(R.id.f_create_account_company_name_rl_root)
    RelativeLayout rlRoot;

    @BindView(R.id.f_create_account_company_name_et)
    EditText etCompanyName;

    public static CreateAccountCompanyNameFragment newInstance()
    {
        CreateAccountCompanyNameFragment fragment = new CreateAccountCompanyNameFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout is inflated with an inflater from getContext() rather than the inflater argument,
     * and with attach set to false so the fragment manager adds the returned view. Binding here
     * fills rlRoot and etCompanyName before onViewCreated runs initializeViews, which needs them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_create_account_company_name, container, false);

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

    /**
     * Must run only after binding, because etCompanyName is null until ButterKnife sets it.
     */
    private void initializeViews()
    {
        log("initializeViews()");
        etCompanyName.setOnEditorActionListener(this);
    }

    /**
     * The text is trimmed before the length test, so "   " counts as empty and shows the error
     * toast. Any non-empty trimmed text passes, with no other format rule.
     */
    private boolean checkCompanyName()
    {
        boolean isOk = false;
        String companyName = etCompanyName.getText().toString().trim();

        if(companyName.length() == 0) {
            // Empty string.
            log("checkCompanyName() length not ok");
            Toast.makeText(getContext(), getString(R.string.error_empty_company_name), Toast.LENGTH_SHORT).show();
        } else {
            // String length ok.
            isOk = true;
            log("checkCompanyName() ok");
        }

        return isOk;
    }

    // Debug log hook; does nothing in this build.
    private void log(String pLog)
    {
    }

    /**
     * When the check fails, the only effect is the toast. On success the name is passed as typed,
     * so surrounding spaces reach onCompanyNameEntered even though the check trimmed them. The
     * fragment must be attached to a CreateAccountActivity, or getActivity() is null or the cast
     * throws ClassCastException.
     */
    @Override
    public void goToNextPageIfPossible() {
        log("goToNextPageIfPossible()");

        // Check company name.
        if(checkCompanyName()) {
            // Focus is first requested for the root layout so the edit field stops holding it.
            // hideSoftKeyboard then receives whatever view the activity reports as focused.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

            ((CreateAccountActivity)getActivity()).onCompanyNameEntered(etCompanyName.getText().toString());
        }
    }

    /**
     * The null checks here and in enableInteractions let these hooks run before the view is bound
     * or after the bindings are cleared.
     */
    @Override
    public void disableInteractions() {
        log("disableInteractions()");

        // Disable company name field.
        if(etCompanyName != null) {
            etCompanyName.setEnabled(false);
        }
    }

    @Override
    public void enableInteractions() {
        log("enableInteractions()");

        // Enable company name field.
        if(etCompanyName != null) {
            etCompanyName.setEnabled(true);
        }
    }

    /**
     * This page has no loading view, so showLoading and hideLoading only log.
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
            // Company name.
            case R.id.f_create_account_company_name_et:
                // A hardware Enter key arrives as ACTION_DOWN with KEYCODE_ENTER and passes. The
                // soft keyboard's Done button arrives with a null event and IME_ACTION_DONE and
                // also passes. The matching ACTION_UP fails the first test, so one key press
                // triggers the page change once.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                    goToNextPageIfPossible();
                    return true;
                }
                break;

            default:break;
        }
        // Returning false for any other view or action leaves the event to the system's default
        // handling.
        return false;
    }
}
