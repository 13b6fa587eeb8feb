/*
 * Shows the page where the SMS code is typed during account creation. On Done or Enter in the
 * field, or a call to goToNextPageIfPossible, it checks that the entry is not blank. If it is not,
 * it hides the keyboard and passes the text to the hosting CreateAccountActivity, which the
 * fragment casts to. The activity can also toggle the field and a loading overlay through the
 * interaction and loading hooks. These hooks do nothing while the views are unbound.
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

public class CreateAccountSmsCodeFragment extends CreateAccountFragment
  implements TextView.OnEditorActionListener {

  @BindView(R.id.f_create_account_sms_code_rl_root)
  RelativeLayout rlRoot;
  @BindView(R.id.f_create_account_sms_code_ll_loading)
  LinearLayout llLoading;
  @BindView(R.id.f_create_account_sms_code_et)
  EditText etSmsCode;

  public static CreateAccountSmsCodeFragment newInstance() {
    return new CreateAccountSmsCodeFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater inflaterWithTheme = LayoutInflater.from(getContext());
    View view = inflaterWithTheme.inflate(R.layout.fragment_create_account_sms_code, container, false);
    ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initializeViews();
  }

  private void initializeViews() {
    log("initializeViews()");

    etSmsCode.setOnEditorActionListener(this);
  }

  private boolean isSmsCodeValid() {
    boolean valid = false;

    // Only emptiness after trimming is checked. For example, "  " fails with a toast, while " 1234
    // " passes and is handed on untrimmed.
    String phoneNumberString = etSmsCode.getText().toString().trim();
    if (phoneNumberString.length() == 0) {
      log("checkSmsCode() length not ok");
      Toast.makeText(getContext(), getString(R.string.error_empty_sms_code), Toast.LENGTH_SHORT).show();
    } else {
      log("checkSmsCode() ok");
      valid = true;
    }

    return valid;
  }

  // No-op logger
  private void log(String message) {}

  @Override
  public void goToNextPageIfPossible() {
    log("goToNextPageIfPossible()");
    if (isSmsCodeValid()) {
      // Focus moves to the root first, and the keyboard is then hidden for whichever view holds
      // focus.
      rlRoot.requestFocus();
      KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
      ((CreateAccountActivity) getActivity()).onSmsCodeEntered(etSmsCode.getText().toString());
    }
  }

  @Override
  public void disableInteractions() {
    log("disableInteractions()");
    if (etSmsCode != null) etSmsCode.setEnabled(false);
  }

  @Override
  public void enableInteractions() {
    log("enableInteractions()");
    if (etSmsCode != null) etSmsCode.setEnabled(true);
  }

  @Override
  public void showLoading() {
    log("showLoading()");
    if (llLoading != null) llLoading.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLoading() {
    log("hideLoading()");
    if (llLoading != null) llLoading.setVisibility(View.INVISIBLE);
  }

  // TextView.OnEditorActionListener
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    switch (v.getId()) {
      case R.id.f_create_account_sms_code_et:
        // Same rule as on the retype page: a null-event Done or an Enter key-down advances, and
        // the matching key-up does not. Other actions return false and leave default handling in
        // place.
        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
          goToNextPageIfPossible();
          return true;
        }
    }

    return false;
  }
}
