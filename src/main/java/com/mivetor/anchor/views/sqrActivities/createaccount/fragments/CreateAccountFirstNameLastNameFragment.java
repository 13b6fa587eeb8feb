/*
 * Collects first and last name on one page of the account-creation flow, with one edit field for
 * each. Binding happens in onViewCreated, then both fields get this fragment as their
 * editor-action listener. Next on the first-name field moves to the last-name field only if the
 * first name is filled in. Enter or Done on the last-name field calls goToNextPageIfPossible. That
 * method checks both names, hides the keyboard and passes the trimmed names to the host
 * CreateAccountActivity. The lifecycle overrides only log before calling super.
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

public class CreateAccountFirstNameLastNameFragment extends CreateAccountFragment implements TextView.OnEditorActionListener {

    @BindView(R.id.f_create_account_fnln_rl_root)
    RelativeLayout rlRoot;

    @BindView(R.id.f_create_account_fnln_et_first_name)
    EditText etFirstName;

    @BindView(R.id.f_create_account_fnln_et_last_name)
    EditText etLastName;

    public static CreateAccountFirstNameLastNameFragment newInstance()
    {
        CreateAccountFirstNameLastNameFragment createAccountFirstNameLastNameFragment = new CreateAccountFirstNameLastNameFragment();
        return createAccountFirstNameLastNameFragment;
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
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_create_account_first_name_last_name, container, false);

        return view;
    }

    /**
     * ButterKnife.bind must come before initializeViews, because the listeners are set on
     * etFirstName and etLastName, which stay null until binding.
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

    /**
     * onDestroyView and onDestroy only log and defer to the superclass, without clearing the bound
     * views.
     */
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

    private void initializeViews()
    {
        log("initializeViews()");
        etFirstName.setOnEditorActionListener(this);
        etLastName.setOnEditorActionListener(this);
    }

    /**
     * A first name of only spaces trims to length 0, so it fails and shows the empty-first-name
     * toast. checkLastName follows the same rule with its own message.
     */
    private boolean checkFirstName()
    {
        // Check number of characters entered on first name
        boolean ok = (etFirstName.getText().toString().trim().length() > 0) ? true : false;
        if(!ok)
            Toast.makeText(getContext(), getString(R.string.error_empty_first_name), Toast.LENGTH_SHORT).show();
        log("checkFirstName() ok=" + ok);
        return ok;
    }

    private boolean checkLastName()
    {
        // Check number of characters entered on last name
        boolean ok = (etLastName.getText().toString().trim().length() > 0) ? true : false;
        if(!ok)
            Toast.makeText(getContext(), getString(R.string.error_empty_last_name), Toast.LENGTH_SHORT).show();
        log("checkLastName() ok=" + ok);
        return ok;
    }

    /**
     * && stops at the first failure, so when both fields are empty only the first-name toast
     * appears and checkLastName never runs.
     */
    private boolean checkFirstAndLastName()
    {
        return (checkFirstName() && checkLastName());
    }

    // Debug log hook; does nothing in this build.
    private void log(String pLog)
    {
    }

    /**
     * Both names are trimmed before they are passed on, so " Ann " reaches
     * onFirstNameLastNameEntered as "Ann". getActivity() must be a CreateAccountActivity, or the
     * cast throws.
     */
    @Override
    public void goToNextPageIfPossible() {
        log("goToNextPageIfPossible()");

        // Check first and last name.
        if(checkFirstAndLastName()) {
            // Focus goes to the root layout first, so neither edit field holds it when
            // hideSoftKeyboard is given the current focus.
            rlRoot.requestFocus();
            KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());

            // Notify the activity that the name was entered.
            ((CreateAccountActivity)getActivity()).onFirstNameLastNameEntered(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim());
        }
    }

    /**
     * Each field is null-checked on its own, so this hook and enableInteractions can run before
     * binding or after unbinding.
     */
    @Override
    public void disableInteractions() {
        log("disableInteractions()");

        // Disable first name field.
        if(etFirstName != null) {
            etFirstName.setEnabled(false);
        }

        // Disable last name field.
        if(etLastName != null) {
            etLastName.setEnabled(false);
        }
    }

    @Override
    public void enableInteractions() {
        log("enableInteractions()");

        // Enable first name field.
        if(etFirstName != null) {
            etFirstName.setEnabled(true);
        }

        // Enable last name field.
        if(etLastName != null) {
            etLastName.setEnabled(true);
        }
    }

    /**
     * This page has no loading view, so both loading hooks only log.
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
            case R.id.f_create_account_fnln_et_first_name:
                // Only IME_ACTION_NEXT is handled on the first-name field. The event is consumed
                // even when the check fails, so the system's own move to the next field does not
                // happen. Focus stays on the empty first name, and the toast explains why.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    if(checkFirstName()) {
                        etLastName.requestFocus();
                    }
                    return true;
                } else {
                    return false;
                }

            case R.id.f_create_account_fnln_et_last_name:
                // On the last-name field, a hardware Enter key-down or an IME Done action with a
                // null event submits the page. A key-up fails the first test and returns false.
                if((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                    goToNextPageIfPossible();
                    return true;
                } else {
                    return false;
                }

            // Every other view id returns false and is left to the system.
            default: return false;
        }
    }
}
