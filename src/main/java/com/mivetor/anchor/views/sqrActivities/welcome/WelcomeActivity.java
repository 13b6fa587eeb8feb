/*
 * Entry screen that offers a personal account, a business account, or login. Clicks go to the
 * presenter, which calls back to open account creation with the chosen type or to open login.
 * Account creation is started for a result, and when it reports success under this screen's
 * request code the welcome screen closes itself. A static flag lets other code ask whether a
 * welcome screen currently exists.
 */
package com.mivetor.anchor.views.sqrActivities.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;

public class WelcomeActivity extends BaseActivity implements WelcomeContract.WelcomeView {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private static final int REQUEST_CODE_CREATE_ACCOUNT = 1004;

  /**
   * One flag shared by all instances, not a count: it reflects whichever of onCreate or onDestroy
   * ran last, and it is false until the first onCreate.
   */
  private static boolean active = false;

  private WelcomeContract.WelcomePresenter presenter;


  @BindView(R.id.a_welcome_ll_account_type_personal)
  LinearLayout llAccountTypePersonal;
  @BindView(R.id.a_welcome_ll_account_type_business)
  LinearLayout llAccountTypeBusiness;
  @BindView(R.id.a_welcome_tv_login)
  TextView tvLogin;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_welcome);
    ButterKnife.bind(this);

    active = true;

    presenter = new WelcomePresenterImpl();
    presenter.attachView(this);
  }

  @Override
  protected void onResume() {
    log("onResume()");
    super.onResume();
    if (presenter != null)
      presenter.onViewResumed();
  }

  @Override
  protected void onPause() {
    log("onPause()");
    super.onPause();
    if (presenter != null)
      presenter.onViewPaused();
  }

  @Override
  protected void onDestroy() {
    log("onDestroy()");
    active = false;
    if (presenter != null)
      presenter.detachView();
    presenter = null;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful result for the account creation request closes this screen. A cancelled
    // creation, or any other request code, leaves it open for another choice.
    if ((requestCode == REQUEST_CODE_CREATE_ACCOUNT) && (resultCode == Activity.RESULT_OK)) {
      log("onActivityResult() account created");
      finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }


  // --- INTERFACE ----------------------------------------------------------------------------------------------------

  public static boolean isActive() {
    return active;
  }


  // --- IMPLEMENTATION -----------------------------------------------------------------------------------------------

  @Override
  public void startCreateAccountActivity(int accountType) {
    log("startCreateAccountActivity() accountType=" + accountType);
    Intent intent = new Intent(this, CreateAccountActivity.class);
    // The type travels as an int extra; the presenter passes 1 for personal or 2 for business.
    intent.putExtra("extra_requested_account_type", accountType);
    startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
  }

  @Override
  public void startLoginActivity() {
    log("startLoginActivity()");
    // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and the activities
    // above it are closed, and finishing here removes the welcome screen as well. setFlags
    // replaces any flags already on the intent.
    Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }


  // --- UI ACTIONS ---------------------------------------------------------------------------------------------------

  @OnClick(R.id.a_welcome_ll_account_type_personal)
  void onClickAccountTypePersonal() {
    log("onClickAccountTypePersonal()");
    if (presenter != null)
      presenter.onAccountTypePersonalSelected();
  }

  @OnClick(R.id.a_welcome_ll_account_type_business)
  void onClickAccountTypeBusiness() {
    log("onClickAccountTypeBusiness()");
    if (presenter != null)
      presenter.onAccountTypeBusinessSelected();
  }

  /**
   * Both the login text and the already-registered text lead to this same handler.
   */
  @OnClick({R.id.a_welcome_tv_login, R.id.a_welcome_tv_already_registered})
  void onClickLogin() {
    log("onClickLogin()");
    if (presenter != null)
      presenter.onLoginSelected();
  }

}
