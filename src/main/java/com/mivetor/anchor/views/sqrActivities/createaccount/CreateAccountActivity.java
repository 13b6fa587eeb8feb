/*
 * Runs a multi-page account-creation wizard. It reads the requested account type (1 or 2) from
 * saved state or intent extras and builds a list of page-type integers for a pager that cannot be
 * swiped directly. Page input goes to a presenter, which calls back through the view methods to
 * change page, swap the page list, toggle interactions and show loading. After each page change,
 * invalidateViewAppearanceInternal derives the title, window color, arrows, explanation and pay
 * buttons from the current page type. Past the last page it opens the splash screen, returns
 * RESULT_OK and finishes. The presenter exists only between a successful onCreate and onDestroy,
 * so calls into it check for null.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ViewPagerIndicator.CirclePageIndicator;
import com.mivetor.anchor.R;
import com.mivetor.anchor.utils.SwipeGestureListener;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountContract.CreateAccountPresenter;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountContract.CreateAccountView;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.ColorPalette;
import com.mivetor.anchor.views.sqrActivities.createaccount.fragments.CreateAccountFragment;
import com.mivetor.anchor.views.sqrActivities.createaccount.voucher.VoucherCodeListener;
import com.mivetor.anchor.views.sqrActivities.createaccount.voucher.VoucherDialogFragment;
import com.mivetor.anchor.views.sqrActivities.splash.SplashActivity;
import com.mivetor.anchor.views.widgets.CustomViewPager;

import java.util.ArrayList;

import android.support.v4.content.ContextCompat;

/**
 * Acts as the presenter's view and as the voucher dialog's listener, so a voucher chosen in the
 * dialog comes back through onVoucherCodeSelected.
 */
public class CreateAccountActivity extends BaseActivity implements CreateAccountView, VoucherCodeListener {

	// constants --------------------------------------------------------------

	private static final long ANIMATION_DURATION_BACKGROUND = 333;
	/**
	 * Both values are milliseconds. The background fade uses the duration above, and goToNextPage
	 * applies this delay only while keyboardVisible is true.
	 */
	private static final long DELAY_NEXT_PAGE = 333;

	/**
	 * onActivityResult maps a result with this code to onTermsAccepted for RESULT_OK and to
	 * onTermsNotAccepted for any other result code.
	 */
	public static final int REQUEST_CODE_CREATE_ACCOUNT = 1005;

	// views/widgets ----------------------------------------------------------

	@BindView(R.id.a_create_account_sv_root)
	ScrollView svRoot;

	@BindView(R.id.a_create_account_tv_title)
	TextView tvTitle;

	@BindView(R.id.a_create_account_cvp)
	CustomViewPager cvpContent;
	
	@BindView(R.id.a_create_account_cpi)
	CirclePageIndicator cpiContent;

	@BindView(R.id.a_create_account_tv_explanation)
	TextView tvExplanation;

	@BindView(R.id.a_create_account_ll_pay_buttons)
	LinearLayout llPayButtons;

	@BindView(R.id.a_create_account_iv_arrow_left)
	ImageView ivArrowLeft;
	
	@BindView(R.id.a_create_account_iv_arrow_right)
	ImageView ivArrowRight;

	// touch listener ---------------------------------------------------------

	private SwipeGestureListener touchListener;

	// members ----------------------------------------------------------------

	private CreateAccountPresenter presenter;

	/**
	 * Account type taken from extras or saved state; 1 is private and 2 is business. It is saved
	 * in onSaveInstanceState, and moveToPreviousPage restores accountType to it on reaching page
	 * 0.
	 */
	private int requestedAccountType = 0;
	/**
	 * Type of the page list currently shown, returned by getAccountType. showPersonalAccountPage
	 * and showBusinessAccountPage can switch it away from requestedAccountType.
	 */
	private int accountType = 0;

	/**
	 * Created on the first initializeViewPager call; later page-list changes reuse it through
	 * setPageTypes.
	 */
	private CreateAccountPagerAdapter pagerAdapter;

	/**
	 * Written by the global layout listener in initializeViews and read by goToNextPage to choose
	 * the paging delay.
	 */
	private boolean keyboardVisible = false;

	// methods ----------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);
		ButterKnife.bind(this);

		// Check extras
		if (!checkExtras(savedInstanceState != null ? savedInstanceState : getIntent() != null ? getIntent().getExtras() : null)) {
			// Extras come from the saved bundle when recreating, else from the intent. For an
			// invalid type the activity finishes without building views or a presenter, so
			// presenter stays null.
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			finish();

		} else {
			// Initialize views
			initializeViews();
			// Must run after checkExtras, because the page list depends on the accountType it
			// sets.
			initializeViewPager();

			// Initialize presenter
			presenter = new CreateAccountPresenterImpl();
			// Attached only after the views and pager exist, so presenter callbacks can reach
			// them.
			presenter.attachView(this);
		}
	}

	@Override
	protected void onResume() {
		log("onResume()");
		super.onResume();

		if (presenter != null) {
			presenter.onViewResumed();
		}
	}

	@Override
	protected void onPause() {
		log("onPause()");
		super.onPause();

		if (presenter != null) {
			presenter.onViewPaused();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key checkExtras reads, so a recreated activity rebuilds from this bundle
		// instead of the intent.
		outState.putInt("extra_requested_account_type", requestedAccountType);
	}

	@Override
	protected void onDestroy() {
		log("onDestroy()");
		// presenter is detached and set to null, so any later callback (a delayed page change or
		// the voucher dialog) skips it.
		if (presenter != null) {
			presenter.detachView();
		}

		presenter = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Go back page by page only while the presenter allows it
		if (presenter != null && presenter.isInteractionsEnabled()) {
			// While the presenter reports interactions disabled, the back key falls to the default
			// behavior instead of paging back.
			moveToPreviousPage();
		} else {
			super.onBackPressed();
		}
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log("onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode);

		// Other request codes are ignored.
		if (requestCode == REQUEST_CODE_CREATE_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				if (presenter != null) {
					presenter.onTermsAccepted();
				}
			} else {
				if (presenter != null) {
					presenter.onTermsNotAccepted();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// region Private Methods
	///////////////////////////////////////////////////////////////////////////

	private boolean checkExtras(Bundle extras) {
		// Returns true only when the key exists and holds 1 or 2. A missing key leaves
		// requestedAccountType at 0; a value such as 3 is stored but returns false. accountType is
		// copied only when it is not already 1 or 2, and on a new instance it starts at 0.
		log("checkExtras()");

		requestedAccountType = 0;

		if (extras != null && extras.containsKey("extra_requested_account_type")) {
			requestedAccountType = extras.getInt("extra_requested_account_type");

			// 1 = private account, 2 = business account
			if ((requestedAccountType == 1) || (requestedAccountType == 2)) {
				if ((accountType != 1) && (accountType != 2)) {
					accountType = requestedAccountType;
				}
				return true;
			}
		}

		return false;
	}

	private void initializeViews() {
		log("initializeViews()");

		// Determine keyboard visibility
		svRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The keyboard counts as visible when the space below the visible frame exceeds
				// 15% of the root height. With a root of 2000 px and a frame bottom of 1500, 500 >
				// 300 means visible; with a bottom of 1800, 200 means not visible.
				Rect r = new Rect();
				svRoot.getWindowVisibleDisplayFrame(r);
				int screenHeight = svRoot.getRootView().getHeight();

				int keypadHeight = screenHeight - r.bottom;

				keyboardVisible = (keypadHeight > screenHeight * 0.15);
			}
		});

		// Initialize touch listener
		touchListener = new SwipeGestureListener(this) {
			@Override
			public void onSwipeUp() {}
			@Override
			public void onSwipeRight() {
				onClickArrowLeft();
			}
			@Override
			public void onSwipeLeft() {
				onClickArrowRight();
			}
			@Override
			public void onSwipeDown() {}
		};
		// A right swipe acts as the left arrow and a left swipe as the right arrow. Both go
		// through the click handlers, so the arrows' enabled state gates swipes too; vertical
		// swipes do nothing.
		svRoot.setOnTouchListener(touchListener);
	}

	private void initializeViewPager() {
		log("initializeViewPager()");

		// Add all fragment types
		ArrayList<Integer> fragmentTypes = new ArrayList<>();

		// Type 1 gets six pages (0–5). Any other value gets seven: 7, 8, 9, 10, then the shared 3,
		// 4, 5.
		if (accountType == 1) {
			// Private account
			fragmentTypes.add(0);
			fragmentTypes.add(1);
			fragmentTypes.add(2);
			fragmentTypes.add(3);
			fragmentTypes.add(4);
			fragmentTypes.add(5);

		} else {
			// Business account
			fragmentTypes.add(7);
			fragmentTypes.add(8);
			fragmentTypes.add(9);
			fragmentTypes.add(10);
			fragmentTypes.add(3);
			fragmentTypes.add(4);
			fragmentTypes.add(5);
		}

		// Add pager adapter
		if (pagerAdapter == null) {
			pagerAdapter = new CreateAccountPagerAdapter(getSupportFragmentManager(), fragmentTypes);

			cvpContent.setAdapter(pagerAdapter);
			// Pager paging and indicator touch are both disabled, so pages change only through
			// setCurrentItem in this class.
			cvpContent.setPagingEnabled(false);

			cpiContent.setViewPager(cvpContent);
			cpiContent.setTouchDisabled(true);

		} else {
			// The existing adapter is reused. The indicator is asked to lay out again so its dot
			// count follows the new list length.
			pagerAdapter.setPageTypes(fragmentTypes);
			cpiContent.requestLayout();
		}
	}

	/**
	 * Each flag enables one section. refreshViews passes all six, while enableViewInteractions
	 * updates only the arrows. ColorPalette maps the current page type to its main and scrim color
	 * resources.
	 */
	private void invalidateViewAppearanceInternal(
			boolean doUpdateTitle,
			boolean doUpdateBackground,
			boolean doUpdatePager,
			boolean doUpdateArrows,
			boolean doUpdateExplanation,
			boolean doUpdatePayButtons
	) {
		if (cvpContent != null) {
			int currentFragmentPosition = cvpContent.getCurrentItem();
			int currentFragmentType = ((CreateAccountPagerAdapter) cvpContent.getAdapter()).getPageType(cvpContent.getCurrentItem());

			int currentMainColor = ColorPalette.colorForIndex(currentFragmentType);
			int currentScrimColor = ColorPalette.getScrimColor(currentFragmentType);

			log("invalidateViewAppearanceInternal() currentFragmentType=" + currentFragmentType);
			
			// Set title
			if (doUpdateTitle) {
				if (currentFragmentType == 6) {
					tvTitle.setText(getString(R.string.a_create_account_title_pay));
				} else {
					tvTitle.setText(getString(R.string.a_create_account_title));
				}
			}

			// Set background color (animated)
			if (doUpdateBackground) {
				try {

					// If the decor background is not a ColorDrawable (or is null), the cast or
					// getColor throws. The outer catch then applies the target color directly
					// without animating.
					ColorDrawable colorDrawable = (ColorDrawable) getWindow().getDecorView().getBackground();
					int colorFrom = colorDrawable.getColor();
					final int colorTo = ContextCompat.getColor(this, currentMainColor);
					// Interpolates ARGB from the current decor color to the page color over
					// ANIMATION_DURATION_BACKGROUND. Each frame sets the decor background and, on
					// API 21 and later, the status bar, which has no setter below that level.
					ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
					colorAnimation.setDuration(ANIMATION_DURATION_BACKGROUND);
					colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							log("onAnimationUpdate() color=" + (int) animator.getAnimatedValue());
							try {
								getWindow().getDecorView().setBackgroundColor((int) animator.getAnimatedValue());

								if (Build.VERSION.SDK_INT >= 21) {
									getWindow().setStatusBarColor((int) animator.getAnimatedValue());
								}

							} catch (Exception ex) {
								// If a frame fails, the animation stops and the final color is
								// applied at once.
								animator.end();
								getWindow().setBackgroundDrawableResource(currentMainColor);

								if (Build.VERSION.SDK_INT >= 21) {
									getWindow().setStatusBarColor(ContextCompat.getColor(CreateAccountActivity.this,currentMainColor));
								}
							}
						}
					});
					colorAnimation.start();

				} catch (Exception ex) {
					getWindow().setBackgroundDrawableResource(currentMainColor);

					if (Build.VERSION.SDK_INT >= 21) {
						getWindow().setStatusBarColor(ContextCompat.getColor(this, currentMainColor));
					}
				}
			}

			// Arrows
			if (doUpdateArrows) {
				// The left arrow is tinted with the scrim color when disabled, and arrows are
				// white when enabled.
				if (currentFragmentPosition == 0) {
					// First page
					ivArrowLeft.setEnabled(false);
					ivArrowRight.setEnabled(true);

					ivArrowLeft.setColorFilter(ContextCompat.getColor(this, currentScrimColor), PorterDuff.Mode.SRC_IN);
					ivArrowRight.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

				} else if (
						(currentFragmentType == 6) &&
						(cvpContent != null) &&
						(cvpContent.getAdapter() != null) &&
						(currentFragmentPosition == cvpContent.getAdapter().getCount() - 1)
				) {
					// Last page
					ivArrowLeft.setEnabled(true);
					// Only a last page of type 6 disables the right arrow. Every other position
					// after the first keeps both arrows enabled.
					ivArrowRight.setEnabled(false);

					ivArrowLeft.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
					ivArrowRight.setColorFilter(ContextCompat.getColor(this, currentScrimColor), PorterDuff.Mode.SRC_IN);

				} else {
					// in-between
					ivArrowLeft.setEnabled(true);
					ivArrowRight.setEnabled(true);

					ivArrowLeft.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
					ivArrowRight.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
				}
			}

			// Explanation
			if (doUpdateExplanation) {
				boolean showExplanation = false;

				// Types 1 and 8 show two strings joined by a space, split by explanation1's
				// length. If the first string has 10 characters, characters 0–10 are blue_2 and 10
				// to the end (the space included) are white. The view is disabled, so a click does
				// not open the voucher dialog.
				if (currentFragmentType == 1 || currentFragmentType == 8) {
					showExplanation = true;

					String explanation1 = getString(R.string.a_create_account_explanation_1);
					String explanation2 = explanation1 + " " + getString(R.string.a_create_account_explanation_2);

					Spannable spannable = new SpannableString(explanation2);
					spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_2)), 0, explanation1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), explanation1.length(), explanation2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					tvExplanation.setText(spannable);
					tvExplanation.setEnabled(false);

				} else if (currentFragmentType == 4) {
					// On type 4 the text is enabled, which lets onClickExplanation open the
					// voucher dialog.
					showExplanation = true;

					tvExplanation.setTextColor(ContextCompat.getColor(this, R.color.white));
					tvExplanation.setText(getString(R.string.f_create_account_retype_password_got_voucher_code));
					tvExplanation.setEnabled(true);
				}

				// Update views
				if (showExplanation) {
					tvExplanation.setVisibility(View.VISIBLE);
					llPayButtons.setVisibility(View.GONE);
				} else {
					tvExplanation.setVisibility(View.GONE);
				}
			}

			// Pay buttons
			if (doUpdatePayButtons) {
				if (currentFragmentType == 6) {
					llPayButtons.setVisibility(View.VISIBLE);
				} else {
					llPayButtons.setVisibility(View.GONE);
				}
			}
		}
	}

	private void log(String message) {}

	// endregion Private Methods

	///////////////////////////////////////////////////////////////////////////
	// Region fragment callbacks
	///////////////////////////////////////////////////////////////////////////

	public void onFirstNameLastNameEntered(String firstName, String lastName) {
		log("onFirstNameLastNameEntered() firstName=" + firstName + "; lastName=" + lastName);
		
		if (presenter != null) {
			presenter.onFirstNameLastNameEntered(firstName, lastName);
		}
	}

	public void moveToPreviousPage() {
		log("moveToPreviousPage()");
		
		// Go to previous page
		if ((cvpContent != null) && (cvpContent.getCurrentItem() > 0)) {
			// Get new item
			int newItem = cvpContent.getCurrentItem() - 1;

			// If the first page is reached, reset data and account type
			if (newItem == 0) {
				// Clear data
				if (presenter != null) {
					// Entered values are cleared only when paging back reaches the first page.
					presenter.resetEnteredValues();
				}

				// When the first page is reached, the type is reset to the one originally
				// requested and the list is rebuilt. This undoes any switch made by
				// showPersonalAccountPage or showBusinessAccountPage.
				// The rebuild runs before setCurrentItem so that index 0 refers to the new list.
				accountType = requestedAccountType;
				initializeViewPager();
			}

			// Go to page
			cvpContent.setCurrentItem(newItem, true);

			// Recolors and updates the title, arrows and explanation for the page just selected.
			refreshViews();

		} else {
			// Already on page 0, so back leaves the wizard through the default behavior.
			super.onBackPressed();
		}
	}

	@Override
	public void goToNextPage() {
		log("moveToNextPage()");

		// Go to next page
		if (
				(cvpContent != null) &&
				(cvpContent.getAdapter() != null) &&
				(cvpContent.getCurrentItem() < cvpContent.getAdapter().getCount() - 1)
		) {
			// Delay paging while the keyboard is visible
			cvpContent.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (
							(cvpContent != null) &&
							(cvpContent.getAdapter() != null) &&
							(cvpContent.getCurrentItem() < cvpContent.getAdapter().getCount() - 1)
					) {
						// The bounds are checked again because the page list or the current item
						// may have changed during the delay.
						cvpContent.setCurrentItem(cvpContent.getCurrentItem() + 1, true);
						refreshViews();
					}
				}
			}, keyboardVisible ? DELAY_NEXT_PAGE : 0);

		} else {
			if (accountType != 2) {
			}

			log("moveToNextPage() open SplashScreen with text");

			// Reached on the last index; with six pages, that is index 5. Opens the splash screen
			// with its text flag, reports RESULT_OK to the caller and finishes.
			Intent splashScreen = new Intent(CreateAccountActivity.this, SplashActivity.class);
			splashScreen.putExtra("extra_splash_with_text", true);
			startActivity(splashScreen);

			setResult(RESULT_OK);
			finish();
		}
	}

	public void onEmailEntered(String email) {
		log("onEmailEntered() email=" + email);
		
		if (presenter != null) {
			presenter.onEmailEntered(email);
		}
	}

	public void onMobilePhoneNumberEntered(String mobilePhoneNumber) {
		log("onMobilePhoneNumberEntered() mobilePhoneNumber=" + mobilePhoneNumber);
		
		if (presenter != null) {
			presenter.checkMobilePhoneNumber(mobilePhoneNumber);
		}
	}

	public void onSmsCodeEntered(String smsCode) {
		log("onSmsCodeEntered() smsCode=" + smsCode);
		
		if (presenter != null) {
			presenter.verifySmsCode(smsCode);
		}
	}

	@Override
	public void refreshViews() {
		log("invalidateViewAppearance()");

		// Every appearance section is updated from the current page type.
		invalidateViewAppearanceInternal(true, true, true, true, true, true);
	}

	public void onPasswordEntered(String password) {
		log("onPasswordEntered() password=" + password);
		
		if (presenter != null) {
			presenter.onPasswordEntered(password);
		}
	}

	public void onRetypePasswordEntered(String password) {
		log("onRetypePasswordEntered() password=" + password);
		
		if (presenter != null) {
			presenter.onRetypePasswordEntered(password);
		}
	}

	public String getEnteredPassword() {
		// Get entered password
		String enteredPassword = null;

		// Returns null before the presenter is attached or after onDestroy.
		if (presenter != null) {
			enteredPassword = presenter.getEnteredPassword();
		}

		log("getEnteredPassword() enteredPassword=" + enteredPassword);
		return enteredPassword;
	}

	public boolean getTermsOfUseAccepted() {
		// Check if terms of use have been accepted
		boolean termsOfUseAccepted = presenter != null && presenter.isTermsOfUseAccepted();

		// Returns false when there is no presenter.
		log("getTermsOfUseAccepted() termsOfUseAccepted=" + termsOfUseAccepted);
		return termsOfUseAccepted;
	}

	public String getCurrentVoucherCode() {
		// Get current voucher code
		String currentVoucherCode = null;

		if (presenter != null) {
			currentVoucherCode = presenter.getCurrentVoucherCode();
		}

		log("getCurrentVoucherCode() currentVoucherCode=" + currentVoucherCode);
		return currentVoucherCode;
	}

	public void onCompanyNameEntered(String companyName) {
		log("onCompanyNameEntered() companyName=" + companyName);
		
		if (presenter != null) {
			presenter.onCompanyNameEntered(companyName);
		}
	}

	@Override
	public int getAccountType() {
		return accountType;
	}
	
	// endregion fragment callbacks

	///////////////////////////////////////////////////////////////////////////
	// Region implements CreateAccountView
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void disableViewInteractions() {
		log("disableInteractions()");
		// Turns off swipes, both arrows, the explanation click and the current fragment. A failure
		// to reach or cast the fragment is ignored.
		touchListener.disable();
		
		ivArrowLeft.setEnabled(false);
		ivArrowRight.setEnabled(false);
		
		tvExplanation.setEnabled(false);

		if ((cvpContent != null) && (cvpContent.getAdapter() != null)) {
			try {
				((CreateAccountFragment)((CreateAccountPagerAdapter)cvpContent.getAdapter()).getFragment(cvpContent.getCurrentItem())).disableInteractions();
			} catch (Exception ex) {}
		}
	}

	@Override
	public void enableViewInteractions() {
		log("enableInteractions()");
		touchListener.enable();
		
		// Only the arrow section runs, so the arrows get back their page-dependent enabled state
		// instead of being enabled blindly.
		invalidateViewAppearanceInternal(false, false, false, true, false, false);
		
		tvExplanation.setEnabled(true);

		if ((cvpContent != null) && (cvpContent.getAdapter() != null)) {
			try {
				((CreateAccountFragment)((CreateAccountPagerAdapter)cvpContent.getAdapter()).getFragment(cvpContent.getCurrentItem())).enableInteractions();
			} catch (Exception ex) {}
		}
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void showToast(String message) {
		// A null message shows nothing.
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void showPersonalAccountPage() {
		// Replaces the page list with the six private pages but keeps the current index, so index
		// 0 now shows type 0 instead of type 7. No appearance refresh happens here.
		log("initializeViewPagerNoAccountExists()");

		// Remember current item
		int currentItem = cvpContent.getCurrentItem();
		
		// Change account type
		accountType = 1;

		// Add all fragment types
		ArrayList<Integer> fragmentTypes = new ArrayList<>();
		fragmentTypes.add(0);
		fragmentTypes.add(1);
		fragmentTypes.add(2);
		fragmentTypes.add(3);
		fragmentTypes.add(4);
		fragmentTypes.add(5);
		pagerAdapter.setPageTypes(fragmentTypes);

		// Keep current page
		cvpContent.setCurrentItem(currentItem);
		cpiContent.requestLayout();
	}
	
	@Override
	public void showBusinessAccountPage() {
		// Replaces the list with four business pages (7, 3, 4, 5) at the same index. From index 0,
		// the next page becomes type 3 instead of type 8.
		log("initializeViewPagerBusinessAccountExists()");

		// Remember current item
		int currentItem = cvpContent.getCurrentItem();
		
		// Change account type
		accountType = 2;

		// Add all fragment types
		ArrayList<Integer> fragmentTypes = new ArrayList<>();
		fragmentTypes.add(7);
		fragmentTypes.add(3);
		fragmentTypes.add(4);
		fragmentTypes.add(5);
		pagerAdapter.setPageTypes(fragmentTypes);

		// Keep current page
		cvpContent.setCurrentItem(currentItem);
		cpiContent.requestLayout();
	}

	@Override
	public void showLoading() {
		log("showLoading()");
		
		// Show loading indicator on current fragment
		if ((cvpContent != null) && (cvpContent.getAdapter() != null)) {
			// A fragment that cannot be reached or cast is ignored, both here and in hideLoading.
			try {
				((CreateAccountFragment)((CreateAccountPagerAdapter)cvpContent.getAdapter()).getFragment(cvpContent.getCurrentItem())).showLoading();
			} catch (Exception ex) {}
		}
	}

	@Override
	public void hideLoading() {
		log("hideLoading()");
		
		// Hide loading indicator on current fragment
		if ((cvpContent != null) && (cvpContent.getAdapter() != null)) {
			try {
				((CreateAccountFragment)((CreateAccountPagerAdapter)cvpContent.getAdapter()).getFragment(cvpContent.getCurrentItem())).hideLoading();
			} catch (Exception ex) {}
		}
	}

	// endregion implements

	///////////////////////////////////////////////////////////////////////////
	// UI Events
	///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
	@OnClick(R.id.a_create_account_iv_arrow_left)
	void onClickArrowLeft() {
		// The enabled check also applies to swipes. Going through onBackPressed means the
		// presenter's interaction check still decides between paging and leaving.
		if (ivArrowLeft.isEnabled()) {
			log("onClickArrowLeft() enabled");
			onBackPressed();
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.a_create_account_iv_arrow_right)
	void onClickArrowRight() {
		if (ivArrowRight.isEnabled()) {
			log("onClickArrowRight() enabled");
			// Advancing is delegated to the current page's fragment through
			// goToNextPageIfPossible.
			if (cvpContent != null && cvpContent.getAdapter() != null && cvpContent.getCurrentItem() < cvpContent.getAdapter().getCount()) {
				try {
					((CreateAccountFragment)((CreateAccountPagerAdapter)cvpContent.getAdapter()).getFragment(cvpContent.getCurrentItem())).goToNextPageIfPossible();
				} catch (Exception ex) {}
			}
		}
	}
	
	@SuppressWarnings("unused")
	@OnClick(R.id.a_create_account_tv_explanation)
	void onClickExplanation() {
		if (tvExplanation.isEnabled() && cvpContent != null && cvpContent.getAdapter() != null &&
				(((CreateAccountPagerAdapter)cvpContent.getAdapter()).getPageType(cvpContent.getCurrentItem()) == 4 ||
				((CreateAccountPagerAdapter)cvpContent.getAdapter()).getPageType(cvpContent.getCurrentItem()) == 12)) {
			// Dismiss dialog, if it already exists
			VoucherDialogFragment fragment = (VoucherDialogFragment)getSupportFragmentManager().findFragmentByTag("VoucherDialogFragment");
			// Any dialog already shown under the tag is dismissed first, so only one is open.
			// Allowing state loss avoids an exception after state is saved.
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
			
			// Create FragmentDialog
			fragment = new VoucherDialogFragment();
			fragment.setListener(this);
			// The dialog is prefilled with the presenter's current code, or null if there is no
			// presenter.
			fragment.setVoucherCode(presenter != null ? presenter.getCurrentVoucherCode() : null);
			fragment.show(getSupportFragmentManager(), "VoucherDialogFragment");
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.a_create_account_b_pay_by_card)
	void onClickPayByCard() {
		log("onClickPayByCard()");

		Toast.makeText(this, "TODO onClickPayByCard()", Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.a_create_account_b_pay_by_android_pay)
	void onClickPayByAndroidPay() {
		log("onClickPayByAndroidPay()");

		Toast.makeText(this, "TODO onClickPayByAndroidPay()", Toast.LENGTH_SHORT).show();
	}

	// endregion

	///////////////////////////////////////////////////////////////////////////
	// Region implements VoucherCodeListener
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onVoucherCodeSelected(String voucherCode) {
		log("saveVoucherCode() voucherCode=" + voucherCode);
		
		if (presenter != null) {
			// The chosen code is ignored once the presenter has been cleared in onDestroy.
			presenter.saveVoucherCode(voucherCode);
		}
	}

	// endregion implements
}
