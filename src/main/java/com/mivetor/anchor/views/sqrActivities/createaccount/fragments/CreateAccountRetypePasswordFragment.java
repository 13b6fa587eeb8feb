/*
 * Shows the retype-password page, the step that also checks that the terms of use were accepted.
 * Validation runs on Done or Enter in the field, or when the activity calls
 * goToNextPageIfPossible. It compares the entry against the password and terms flag kept by the
 * hosting CreateAccountActivity, and on success hands the text back to it. The explanation line is
 * made of two coloured strings, and tapping it opens the terms screen, whose result goes to the
 * activity. The loading overlay's text depends on the activity's account type.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.KeyboardUtils;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;
import com.mivetor.anchor.views.sqrActivities.termsofuse.TermsOfUseActivity;

import android.support.v4.content.ContextCompat;

public class CreateAccountRetypePasswordFragment extends CreateAccountFragment
  implements TextView.OnEditorActionListener {
  @BindView(R.id.f_create_account_retype_password_rl_root)
  RelativeLayout rlRoot;
  @BindView(R.id.f_create_account_retype_password_ll_loading)
  LinearLayout llLoading;
  @BindView(R.id.f_create_account_retype_password_tv_loading)
  TextView tvLoading;
  @BindView(R.id.f_create_account_retype_password_et)
  EditText etRetypePassword;
  @BindView(R.id.f_create_account_retype_password_tv_explanation)
  TextView tvExplanation;

  public static CreateAccountRetypePasswordFragment newInstance() {
    return new CreateAccountRetypePasswordFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater inflaterWithTheme = LayoutInflater.from(getContext());
    View view = inflaterWithTheme.inflate(R.layout.fragment_create_account_retype_password, container, false);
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

    etRetypePassword.setOnEditorActionListener(this);

    String explanation1 = getString(R.string.f_create_account_retype_password_explanation_1);
    String explanation2 = getString(R.string.f_create_account_retype_password_explanation_2);
    // The joining space falls inside the second colour span.
    String explanation = explanation1 + " " + explanation2;

    Spannable spannable = new SpannableString(explanation);
    // Example: if the first string has 10 characters, indexes 0 to 9 get half-opaque white, and
    // index 10 onward, the space included, gets full white.
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.white_op_50)), 0, explanation1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.white)), explanation1.length(), explanation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    tvExplanation.setText(spannable);
  }

  /**
   * Checks run in order and stop at the first failure, showing one toast: empty entry, then a
   * mismatch with the stored password, then terms not accepted. Only when all three pass does it
   * return true.
   */
  private boolean isRetypePasswordValid() {
    boolean valid = false;

    // The text is trimmed only for the emptiness test, so an entry of nothing but spaces counts as
    // empty.
    String retypePassword = etRetypePassword.getText().toString().trim();
    if (retypePassword.length() == 0) {
      log("checkRetypePassword() length not ok");
      Toast.makeText(getContext(), getString(R.string.error_empty_retype_password), Toast.LENGTH_SHORT).show();
    } else {
      String password = ((CreateAccountActivity) getActivity()).getEnteredPassword();
      // The entry is compared untrimmed, the way the password page stored the password. A null
      // stored password always fails.
      if (password == null || !password.equals(etRetypePassword.getText().toString())) {
        log("checkRetypePassword() passwords not equal");
        Toast.makeText(getContext(), getString(R.string.error_invalid_retype_password), Toast.LENGTH_SHORT).show();
      } else if (!((CreateAccountActivity) getActivity()).getTermsOfUseAccepted()) {
        log("checkRetypePassword() terms of use not accepted");
        Toast.makeText(getContext(), getString(R.string.error_terms_of_use_not_accepted), Toast.LENGTH_SHORT).show();
      } else {
        log("checkRetypePassword() ok");
        valid = true;
      }
    }

    return valid;
  }

  // No-op logger
  private void log(String message) {}

  @Override
  public void goToNextPageIfPossible() {
    log("goToNextPageIfPossible()");
    // On failure, the toast from the check is all that happens and the page stays.
    if (isRetypePasswordValid()) {
      // Focus is taken off the field first, and the view that then holds focus is handed to the
      // keyboard helper. The untrimmed text is passed on, the same text that was compared.
      rlRoot.requestFocus();
      KeyboardUtils.hideSoftKeyboard(getActivity().getCurrentFocus());
      ((CreateAccountActivity) getActivity()).onRetypePasswordEntered(etRetypePassword.getText().toString());
    }
  }

  @Override
  public void disableInteractions() {
    log("disableInteractions()");
    if (etRetypePassword != null) etRetypePassword.setEnabled(false);
    if (tvExplanation != null) tvExplanation.setEnabled(false);
  }

  @Override
  public void enableInteractions() {
    log("enableInteractions()");
    if (etRetypePassword != null) etRetypePassword.setEnabled(true);
    if (tvExplanation != null) tvExplanation.setEnabled(true);
  }

  @Override
  public void showLoading() {
    log("showLoading()");
    if (llLoading != null) {
      // An account type of 1 selects the personal-account message; any other value, such as 2,
      // selects the business one.
      if (((CreateAccountActivity) getActivity()).getAccountType() == 1) {
        tvLoading.setText(getString(R.string.a_create_account_creating_personal_account));
      } else {
        tvLoading.setText(getString(R.string.a_create_account_creating_business_account));
      }
      llLoading.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hideLoading() {
    log("hideLoading()");
    // INVISIBLE keeps the overlay's space in the layout, unlike GONE.
    if (llLoading != null) llLoading.setVisibility(View.INVISIBLE);
  }

  // TextView.OnEditorActionListener
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    switch (v.getId()) {
      case R.id.f_create_account_retype_password_et:
        // Example: the soft keyboard's Done arrives with a null event and IME_ACTION_DONE, and
        // passes. A hardware Enter sends a down event and an up event, and only the down passes,
        // so one press advances once. Any other action returns false and leaves default handling
        // in place.
        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
          goToNextPageIfPossible();
          return true;
        }
    }

    return false;
  }

  // ONCLICK METHODS

  @OnClick(R.id.f_create_account_retype_password_tv_explanation)
  void onClickRetypePasswordExplanation() {
    log("onClickRetypePasswordExplanation()");
    // Started through the activity, so the result for this request code arrives in the activity's
    // onActivityResult, not in this fragment.
    Intent intent = new Intent(getContext(), TermsOfUseActivity.class);
    // request code for the terms of use screen
    getActivity().startActivityForResult(intent, 1005);
  }
}
