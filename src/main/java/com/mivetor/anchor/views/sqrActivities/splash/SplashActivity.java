/*
 * Shows the splash screen, optionally with a text block, then after a fixed delay replaces itself
 * with either the root screen or the login screen. A with-text flag comes from a launch extra, or
 * from the same key in saved state after recreation. The presenter uses that flag to show or hide
 * the text and to pick the next screen. It starts the timer on every resume and cancels it on
 * every pause, so leaving and returning restarts the full wait.
 */
package com.mivetor.anchor.views.sqrActivities.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivetor.anchor.R;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

public class SplashActivity extends BaseActivity implements SplashContract.SplashView {

  // --- ATTRIBUTES ---------------------------------------------------------------------------------------------------

  private SplashContract.SplashPresenter presenter;

  private Handler handler;
  /**
   * Kept as one instance in a field because removeCallbacks only cancels posts of this same
   * Runnable; the null check makes a run that lands after onDestroy do nothing.
   */
  private Runnable timerEndTask = new Runnable() {
    @Override
    public void run() {
      if (presenter != null)
        presenter.onSplashTimerEnd();
    }
  };


  @BindView(R.id.a_splash_ll_texts) LinearLayout llTexts;


  // --- REGISTERED METHODS FOR LIFE CYCLE ----------------------------------------------------------------------------

  @Override @SuppressWarnings("ConstantConditions")
  protected void onCreate(Bundle savedInstanceState) {
    log("onCreate()");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);
    ButterKnife.bind(this);
    // Created on the main thread, so the handler uses its looper and the timer task runs on the UI
    // thread.
    handler = new Handler();
    // Must exist before checkExtras, which drops the flag while the presenter is null, and before
    // attachView, whose first view update reads that flag.
    presenter = new SplashPresenterImpl();

    // Saved state wins over the launch intent: after recreation only the saved bundle is read, and
    // it holds the key only when the flag was true.
    Bundle extras = (savedInstanceState == null)
        ? ((getIntent() != null) ? getIntent().getExtras() : null)
        : savedInstanceState;
    checkExtras(extras);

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
    if (presenter != null)
      presenter.detachView();
    presenter = null;
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only when the flag is set, under the key checkExtras looks for, so the flag carries
    // over to the recreated activity.
    if (presenter != null && presenter.isSplashWithText())
      outState.putBoolean("extra_splash_with_text", true);
  }

  @Override
  public void startSplashTimer() {
    log("startSplashTimer()");
    // The delay is in milliseconds, so the presenter hears of the timer end about 1.25 s after
    // resume unless a pause cancels it first.
    handler.postDelayed(timerEndTask, 1250);
  }

  @Override
  public void stopSplashTimer() {
    log("stopSplashTimer()");
    handler.removeCallbacks(timerEndTask);
  }

  @Override
  public void startRootActivity() {
    log("startRootActivity()");
    Intent intent = new Intent(this, RootActivity.class);
    startActivity(intent);
    // Finishing keeps the splash out of the back stack, and the zero transitions drop the switch
    // animation.
    finish();
    overridePendingTransition(0, 0);
  }

  @Override
  public void startLoginActivity() {
    log("startLoginActivity()");
    Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
    finish();
    overridePendingTransition(0, 0);
  }

  @Override
  public void showText() {
    log("showText()");
    llTexts.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideText() {
    log("hideText()");
    llTexts.setVisibility(View.GONE);
  }


  // --- INIT ---------------------------------------------------------------------------------------------------------

  private void checkExtras(Bundle extras) {
    log("checkExtras()");
    // Only the key's presence counts, not its value: an extra holding false still yields true, and
    // a null bundle yields false.
    boolean isSplashWithText = extras != null && extras.containsKey("extra_splash_with_text");
    if (presenter != null)
      presenter.setSplashWithText(isSplashWithText);
  }


  // --- DEBUG --------------------------------------------------------------------------------------------------------

  private void log(String msg) {
    // Logging is a no-op.
  }

}
