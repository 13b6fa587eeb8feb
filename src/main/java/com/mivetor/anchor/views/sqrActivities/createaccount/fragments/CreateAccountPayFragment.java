/*
 * Shows the payment page of the account creation flow, with a voucher option and a free-basic
 * option. Views are bound in onCreateView, and the interaction hooks enable or disable the two
 * bound text views. Tapping the voucher text opens a voucher dialog prefilled with the activity's
 * current code. The code the dialog reports back goes straight to the hosting
 * CreateAccountActivity, which this fragment casts to and so requires as its host.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;
import com.mivetor.anchor.views.sqrActivities.createaccount.voucher.VoucherCodeListener;
import com.mivetor.anchor.views.sqrActivities.createaccount.voucher.VoucherDialogFragment;

public class CreateAccountPayFragment extends CreateAccountFragment implements VoucherCodeListener {
  @BindView(R.id.f_create_account_pay_rl_root)
  RelativeLayout rlRoot;
  @BindView(R.id.f_create_account_pay_tv_voucher)
  TextView tvVoucher;
  @BindView(R.id.f_create_account_pay_tv_free_basic)
  TextView tvFreeBasic;

  public static CreateAccountPayFragment newInstance() {
    return new CreateAccountPayFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated with an inflater built from the fragment's context, not the one
    // passed in. It is not attached to the container, because the fragment manager adds the
    // returned view itself.
    LayoutInflater inflaterWithTheme = LayoutInflater.from(getContext());
    View view = inflaterWithTheme.inflate(R.layout.fragment_create_account_pay, container, false);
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
  }

  // No-op logger
  private void log(String message) {}

  @Override
  public void goToNextPageIfPossible() {
    log("goToNextPageIfPossible()");
  }

  @Override
  public void disableInteractions() {
    log("disableInteractions()");
    // These fields are null before binding and after the binding is cleared, so at those times the
    // checks make this a no-op.
    if (tvVoucher != null) tvVoucher.setEnabled(false);
    if (tvFreeBasic != null) tvFreeBasic.setEnabled(false);
  }

  @Override
  public void enableInteractions() {
    log("enableInteractions()");
    if (tvVoucher != null) tvVoucher.setEnabled(true);
    if (tvFreeBasic != null) tvFreeBasic.setEnabled(true);
  }

  @Override
  public void showLoading() {
    log("showLoading()");
  }

  @Override
  public void hideLoading() {
    log("hideLoading()");
  }

  // VoucherCodeListener
  @Override
  public void onVoucherCodeSelected(String voucherCode) {
    // Called by the voucher dialog, which received this fragment as its listener in
    // onClickGotVoucher.
    log("saveVoucherCode() voucherCode=" + voucherCode);
    ((CreateAccountActivity) getActivity()).onVoucherCodeSelected(voucherCode);
  }

  // ONCLICK METHODS

  @OnClick(R.id.f_create_account_pay_tv_voucher)
  void onClickGotVoucher() {
    log("onClickGotVoucher()");
    // Looks up a dialog still shown under the same tag and dismisses it, so repeated taps leave
    // one dialog rather than a stack. Allowing state loss means the dismiss does not throw if it
    // runs after the activity has saved its state.
    VoucherDialogFragment voucherDialogFragment = (VoucherDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("VoucherDialogFragment");
    if (voucherDialogFragment != null) {
      voucherDialogFragment.dismissAllowingStateLoss();
    }

    voucherDialogFragment = new VoucherDialogFragment();
    voucherDialogFragment.setListener(this);
    voucherDialogFragment.setVoucherCode(((CreateAccountActivity) getActivity()).getCurrentVoucherCode());
    // Shown under the tag looked up above, which lets the next tap find and replace it.
    voucherDialogFragment.show(getActivity().getSupportFragmentManager(), "VoucherDialogFragment");
  }
  
  @OnClick(R.id.f_create_account_pay_tv_free_basic)
  void onClickFreeBasic() {
    log("onClickFreeBasic()");
    Toast.makeText(getContext(), "TODO onClickFreeBasic()", Toast.LENGTH_SHORT).show();
  }
}
