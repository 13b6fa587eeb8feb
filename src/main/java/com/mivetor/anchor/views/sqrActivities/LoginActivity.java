/*
 * Runs a two-page login screen: the first pager page collects the phone number and the second the
 * password, and submitting or loading a stored PIN value starts ConnectionService with those
 * credentials. On first resume, resumeLoginFlow restores any saved username and picks one path:
 * PinActivity, an automatic login from the stored value, or manual entry. A terms-of-use dialog
 * may come before the connection. Connection callbacks from connectionManager arrive on any
 * thread. They open the user's stores, register, and then either route to the next activity and
 * finish, or abort and restore the form. Shared flags, mainly loginInProgress, syncing, noAccount,
 * pinRequired and pendingSave, carry state between these steps.
 */
package com.mivetor.anchor.views.sqrActivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ViewPagerIndicator.CirclePageIndicator;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mivetor.anchor.R;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.events.GcmRegisterIntentService;
import com.mivetor.anchor.utils.SwipeGestureListener;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.RegisterActivity;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationDialogFragment;
import com.mivetor.anchor.views.dialogs.confirmation.ConfirmationListener;
import com.mivetor.anchor.views.dialogs.termsofuseagreement.TermsOfUseAgreementDialogFragment;
import com.mivetor.anchor.views.dialogs.termsofuseagreement.TermsOfUseListener;
import com.mivetor.anchor.views.sqrActivities.login.fragments.LoginPasswordFragment;
import com.mivetor.anchor.views.sqrActivities.login.fragments.LoginPhoneNumberFragment;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinCreateActivity;
import com.mivetor.anchor.views.widgets.CustomViewPager;

import java.util.Arrays;

import unnamed.AndroidLogger;
import unnamed.BackgroundTask;
import android.support.v4.content.ContextCompat;
import unnamed.ContactPrefs;
import unnamed.FragmentListAdapter;
import com.mivetor.anchor.connection.LoginListener;
import unnamed.Logger;
import unnamed.SecurityUtils;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

/**
 * Receives confirmation and terms-of-use dialog results and connection events. Fragments reach it
 * through the public callbacks onPhoneNumberEntered, onPasswordEntered, submitCredentials,
 * showChangeAccountDialog and openRegistration.
 */
public class LoginActivity extends BaseActivity implements ConfirmationListener, TermsOfUseListener, LoginListener {

    // Debugging
    private final String tag;
    /**
     * Writes through AndroidLogger; used here only to report slow registration, tagged with the
     * simple class name.
     */
    private final Logger logger;

    /**
     * Static so other code can ask through isActive() whether an instance exists; it is true from
     * onCreate until onDestroy.
     */
    private static boolean isActive = false;

    @BindView(R.id.a_login_cpv) CircularProgressView cpvLoading;
    @BindView(R.id.a_login_tv_ceerus) TextView tvCeerus;
    @BindView(R.id.a_login_tv_title) TextView tvTitle;
    @BindView(R.id.a_login_cvp) CustomViewPager cvpContent;
    @BindView(R.id.a_login_sv_root) ScrollView svRoot;
    @BindView(R.id.a_login_iv_arrow_right) ImageView ivArrowRight;
    @BindView(R.id.a_login_iv_arrow_left) ImageView ivArrowLeft;
    @BindView(R.id.a_login_cpi) CirclePageIndicator cpiContent;
    @BindView(R.id.a_login_iv_logo)
    ImageView ivLogo;

    private SwipeGestureListener swipeListener;

    private Context context;
    private InputMethodManager inputMethodManager;

    /**
     * Both credential fields are volatile because loadStoredPassword, onConnected and abortLogin
     * read or write them from background threads.
     */
    private volatile String username;
    /**
     * Kept as a char array so clearCredentials can overwrite it in place; it is null when no
     * password is held.
     */
    private volatile char[] password;

    /**
     * Set by onAccept when no PIN is required, so the disclaimer version is saved only in
     * onConnected, after a connection succeeds.
     */
    private boolean pendingSave;

    /**
     * Makes the resume flow run once per creation: onCreate sets it and the first onResume clears
     * it.
     */
    private boolean resumeCheckPending;
    private boolean pinRequired;
    /**
     * True when no username was stored; onLoginSucceeded then also opens PinCreateActivity.
     */
    private boolean noAccount;
    private boolean skipPinCheck;

    /**
     * True from submitCredentials until abortLogin. The failure callbacks call abortLogin only
     * while it is set.
     */
    private boolean loginInProgress;
    private boolean loginAnalyticsSent;
    /**
     * Seconds spent on screen across start/stop cycles, reported once through loginFlowAnalytics.
     */
    private int activeSeconds;
    private long startTimeMillis;
    /**
     * Counts server-unreachable, timeout and unable-to-register failures; reported in onDestroy
     * when above zero.
     */
    private int registrationTimeouts;
    private String registrationTimeoutMessage;

    private boolean keyboardVisible;

    /**
     * 1 means the change-account confirmation is showing; 0 means no action is pending and
     * onConfirmed defers to the superclass.
     */
    private int pendingDialogAction = 0;

    /**
     * Guards onConnected so a second connection event can't start another sync thread while one
     * runs; both the thread and abortLogin reset it.
     */
    private volatile boolean syncing;

    /**
     * Sets defaults only; context and inputMethodManager stay null until onCreate, since the
     * activity can't act as a context before then.
     */
    public LoginActivity() {
        this.tag = getClass().getSimpleName();
        this.logger = new AndroidLogger();

        this.context = null;
        inputMethodManager = null;

        this.username = "";
        this.password = null;

        this.pendingSave = false;

        this.pinRequired = false;
        this.noAccount = false;
        this.skipPinCheck = false;

        this.loginInProgress = false;
        this.loginAnalyticsSent = false;
        this.activeSeconds = 0;
        this.startTimeMillis = 0L;
        this.registrationTimeouts = 0;

        this.keyboardVisible = false;

        this.pendingDialogAction = 0;

        syncing = false;
    }

    //region Logcat
    private void log(String msg) {
    }
    //endregion

    //region Lifecycle Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Set before anything else so isActive() already reports true during the rest of setup.
        isActive = true;

        this.resumeCheckPending = true;

        this.loginInProgress = false;

        // Bind Views
        ButterKnife.bind(this);

        // Initialize Views
        ////////////////////////
        initializeViews();
        initializeViewPager();
        // The pager starts on page 0, so this disables the left arrow and tints it gray.
        invalidateViewAppearance();

        // Read once here so the failure callbacks can show it without another resource lookup.
        registrationTimeoutMessage = getResources().getString(R.string.registrationTimeout);

        // Class Variables
        ////////////////////////
        this.context = this;

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view while credentials are on screen; onDestroy clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Stops any running ConnectionService before a new login starts it again with fresh
        // credentials from startConnectionService.
        stopService(new Intent(this, ConnectionService.class));

        SecurityUtils.initialize();

        // A caller can pass RESET=true to have contactManager reset, but only when it reports
        // being connected.
        if (getIntent().getBooleanExtra("RESET", false)) {
            if (contactManager.isConnected()) {
                contactManager.reset();
            }
        }

        // Registers this activity for connection events; onLoginSucceeded sets the callbacks back
        // to null after finishing.
        connectionManager.setCallbacks(this);

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Needs the content view set above, since it measures the first child of
        // android.R.id.content.
        setupKeyboardListener();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (resumeCheckPending) {
            resumeCheckPending = false;
            // The pager makes its pages at its first layout; the flow fills them in.
            cvpContent.post(new Runnable() {
                @Override
                public void run() {
                    resumeLoginFlow();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        startTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // While loading, setLoading disables the swipe listener, so back then always sends the
        // task to the background instead of changing page.
        if (swipeListener != null && swipeListener.isEnabled()) {
            if (cvpContent != null && cvpContent.getCurrentItem() > 0) {
                cvpContent.setCurrentItem(cvpContent.getCurrentItem() - 1, true);
                invalidateViewAppearance();
            }
            else {
                // On the first page, back moves the task to the background instead of finishing,
                // so the login screen is kept.
                moveTaskToBack(true);
            }
        }
        else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onStop() {
        // Skipped after analytics were sent, since onLoginSucceeded has already counted the time
        // and zeroed startTimeMillis.
        if (!loginAnalyticsSent && startTimeMillis != 0L) {
            // The elapsed milliseconds are cast to int and then divided, so 90,500 ms adds 90
            // seconds and anything under 1,000 ms adds 0.
            activeSeconds += (int) (System.currentTimeMillis() - startTimeMillis) / 1000;
            startTimeMillis = 0L;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        isActive = false;

        // Overwrites the held password before the activity goes away.
        clearCredentials();

        if (registrationTimeouts > 0) {
            Answers.getInstance().logCustom(new CustomEvent("loginFailedAnalytics")
                    .putCustomAttribute("registrationTimeouts", registrationTimeouts));
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        super.onDestroy();
    }

    public static boolean isActive() {
        return isActive;
    }
    //endregion

    //region UI Methods
    private void initializeViews() {
        log("initializeViews()");

        // Swipes map onto the arrow handlers: swiping left acts like the right arrow (forward) and
        // swiping right like the left arrow (back). Vertical swipes are ignored.
        swipeListener = new SwipeGestureListener(LoginActivity.this) {
            @Override public void onSwipeUp() {}
            @Override public void onSwipeRight() { onClickArrowLeft(); }
            @Override public void onSwipeLeft() { onClickArrowRight(); }
            @Override public void onSwipeDown() {}
        };

        // Attached to the root ScrollView, so swipes anywhere on the screen turn pages.
        svRoot.setOnTouchListener(swipeListener);
    }

    private void initializeViewPager() {
        log("initializeViewPager()");

        // Page 0 is the phone number fragment and page 1 the password fragment; every getItem(0)
        // and getItem(1) cast in this class relies on this order.
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager());
        adapter.addFragment(LoginPhoneNumberFragment.newInstance());
        adapter.addFragment(LoginPasswordFragment.newInstance());

        cvpContent.setAdapter(adapter);
        // Paging by touch is off; pages change only through setCurrentItem from the arrows,
        // swipes, back and the flow methods.
        cvpContent.setPagingEnabled(false);

        cpiContent.setViewPager(cvpContent);
        // The indicator only shows the position and can't be tapped to change page.
        cpiContent.setTouchDisabled(true);
    }

    private void invalidateViewAppearance() {
        log("invalidateViewAppearance()");

        if (cvpContent != null) {
            int currentPage = cvpContent.getCurrentItem();

            log("invalidateViewAppearance() currentPage=" + currentPage);

            int color_disabled = ContextCompat.getColor(LoginActivity.this, R.color.black_30op);

            // On page 0 the left arrow is disabled and gray; on page 1 both arrows are enabled and
            // white.
            if (currentPage == 0) {
                ivArrowLeft.setEnabled(false);
                ivArrowRight.setEnabled(true);
                ivArrowLeft.setColorFilter(color_disabled, PorterDuff.Mode.SRC_IN);
                ivArrowRight.setColorFilter(ContextCompat.getColor(LoginActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
            }
            else {
                ivArrowLeft.setEnabled(true);
                ivArrowRight.setEnabled(true);
                ivArrowLeft.setColorFilter(ContextCompat.getColor(LoginActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                ivArrowRight.setColorFilter(ContextCompat.getColor(LoginActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setupKeyboardListener() {
        final View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The soft keyboard is assumed open when it takes more than a third of the screen
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                    // With a 1920 px root and a 1100 px content view the difference is 820 px.
                    // That is above 640 px, so the keyboard counts as visible and
                    // onPhoneNumberEntered delays the page change by 333 ms.
                    keyboardVisible = heightDiff > rootView.getRootView().getHeight() / 3;
                }

            });
        }
    }

    /**
     * Switches the whole form between loading (b true) and editable (b false): swipes, arrows,
     * fragment inputs and the title with its spinner. Any exception from the fragment casts is
     * swallowed, which leaves the rest of the steps undone.
     */
    private void setLoading(boolean b) {
        if (b) {
            swipeListener.disable();
        }
        else {
            swipeListener.enable();
        }

        try {
            if (b) {
                ivArrowLeft.setEnabled(false);
                // While loading, the password error is also cleared; when loading ends, the
                // password field is emptied.
                ivArrowRight.setEnabled(false);

                ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).disableOptions();

                ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).disableInputs();
                ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).showError(null);
            }
            else {
                ivArrowLeft.setEnabled(true);
                ivArrowRight.setEnabled(true);

                ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).enableOptions();

                ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).enableInputs();
                ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).setPassword("");
            }

            // While the change-account option is showing, a stored account is on screen and its
            // phone input stays disabled in both states. Otherwise the phone input follows the
            // loading state.
            if (((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).isChangeAccountVisible()) {
                ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).disablePhoneInput();
            }
            else {
                if (b) {
                    ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).disablePhoneInput();
                }
                else {
                    ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).enablePhoneInput();
                }
            }

            if (b) {
                showLoggingIn();
            }
            else {
                showSignIn();
            }
        }
        catch (Exception e) {

        }
    }

    private void showLoggingIn() {
        cpvLoading.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.a_login_logging_in));
    }

    private void showSignIn() {
        cpvLoading.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.a_login_sign_in));
    }

    /**
     * Restores the sign-in title first so the spinner is hidden before the error appears on the
     * password page.
     */
    private void showError(String msg) {
        showSignIn();

        try {
            ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).showError(msg);
        }
        catch (Exception e) {

        }
    }
    //endregion

    //region Flow Methods
    private void resumeLoginFlow() {
        // A username already held, for example after the pager restarts, takes priority over the
        // saved one.
        if (username.equals("") && settingsStore.hasUsername()) {
            username = settingsStore.getUsername();
        }

        if (!username.equals("")) {
            populatePhoneNumber(username);
            // Opens securityChecker for this username so the PIN store checks below apply to this
            // account.
            if (!securityChecker.isOpen()) securityChecker.open(getApplicationContext(), username);

            // A saved "password required" flag, or having no PIN store, means the user must type
            // the password. Otherwise pinRequired follows securityChecker.hasPassword().
            if (settingsStore.hasPasswordRequired(username) && settingsStore.isPasswordRequired(username)) {
                skipPinCheck = true;
            }
            else {
                if (!securityChecker.hasPinStore()) {
                    skipPinCheck = true;
                }
                else {
                    pinRequired = securityChecker.hasPassword();
                }
            }

            // Callers can skip the PIN step with SKIP_PIN_ACTIVITY and give a REASON that picks
            // the title. PIN_RESET also hides the change-account option and clears pinRequired;
            // ENTER_PASSWORD empties and focuses the password field.
            if (getIntent().getBooleanExtra("SKIP_PIN_ACTIVITY", false) && getIntent().hasExtra("REASON")) {
                String reason = getIntent().getStringExtra("REASON");

                skipPinCheck = true;
                showSignIn();

                // A REASON value that matches no case still skips the PIN check and leaves the
                // sign-in title.
                switch (reason) {
                    case "TOO_MANY_WRONG_PINS":
                        tvTitle.setText(getString(R.string.loginWrongPins));
                        break;
                    case "PIN_RESET":
                        try {
                            ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).hideChangeAccount();
                        }
                        catch (Exception e) {

                        }
                        tvTitle.setText(getString(R.string.loginPinReset));
                        pinRequired = false;
                        break;
                    case "ENTER_PASSWORD":
                        try {
                            ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).setPassword("");
                            ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).requestPasswordFocus();
                        }
                        catch (Exception e) {

                        }
                        break;
                }
            }

            // With a PIN set, PinActivity runs under request code 0 and onActivityResult continues
            // from it. Without one, an existing PIN store is read and used to log in
            // automatically.
            if (!skipPinCheck && !noAccount) {
                if (pinRequired) {
                    startActivityForResult(new Intent(this, PinActivity.class), 0);
                }
                else {
                    if (securityChecker.hasPinStore()) {
                        // Reset so an auth failure during the automatic login does not call
                        // abortLogin through the loginInProgress check.
                        loginInProgress = false;
                        loadStoredPassword();
                    }
                }
            }
        }
        else {
            // With no username there is no account: the form is reset to an empty phone number
            // page with focus, and the option to change account is hidden.
            noAccount = true;
            skipPinCheck = true;

            if (cvpContent != null) {
                cvpContent.setCurrentItem(0, true);
                invalidateViewAppearance();

                if (cvpContent.getAdapter() != null) {
                    try {
                        ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).requestPhoneFocus();
                        ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).hideChangeAccount();
                    }
                    catch (Exception e) {

                    }
                }
            }
        }
    }

    public void onPhoneNumberEntered() {
        log("onPhoneNumberEntered()");

        if (cvpContent != null) {
            // Waits 333 ms when the soft keyboard is visible before sliding to the password page,
            // and posts with no delay otherwise.
            cvpContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cvpContent != null) {
                        cvpContent.setCurrentItem(1, true);
                        invalidateViewAppearance();
                    }
                }
            }, keyboardVisible ? 333L : 0L);
        }
        else {
            Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onPasswordEntered() {
        log("onPasswordEntered()");

        submitCredentials();
    }

    @OnClick(R.id.a_login_iv_arrow_left) void onClickArrowLeft() {
        // Checked because the swipe handler calls this method directly, bypassing the disabled
        // state of the view.
        if (ivArrowLeft.isEnabled()) {
            log("onClickArrowLeft() enabled");
            onBackPressed();
        }
    }

    @OnClick(R.id.a_login_iv_arrow_right) void onClickArrowRight() {
        if (ivArrowRight.isEnabled()) {
            log("onClickArrowRight() enabled");
            if (cvpContent != null) {
                // The arrow asks the current page's fragment to go on, so that fragment decides
                // whether its input is ready.
                switch (cvpContent.getCurrentItem()) {
                    case 0:
                        try {
                            ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).goToNextPage();
                        }
                        catch (Exception e) {

                        }

                        break;
                    case 1:
                        try {
                            ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).goToNextPage();
                        }
                        catch (Exception e) {

                        }
                        break;
                }
            }
        }
    }

    private void populatePhoneNumber(String phone) {
        String formattedNumber = phone;

        // The number is locked and the change-account option shown, so the stored account can't be
        // edited without going through showChangeAccountDialog.
        try {
            ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).setPhoneNumber(formattedNumber);
            ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).disablePhoneInput();
            ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).showChangeAccount();
        }
        catch (Exception e) {

        }

        showSignIn();
    }

    public void submitCredentials() {
        loginInProgress = true;

        if (cvpContent != null && cvpContent.getAdapter() != null) {
            // Both values are read fresh from the fragments, replacing anything held from a stored
            // login.
            password = ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).getPassword();
            username = ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).getPhoneNumber();

            // Passwords of length 0 or 1 count as blank, so a one-character entry such as "a"
            // shows the blank-details error and never reaches attemptLogin.
            if (password == null || password.length <= 1 || username.isEmpty()) {
                showError(getString(R.string.blankAuthDetails));
                setLoading(false);
            }
            else {
                attemptLogin();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored PIN value off the UI thread. If it is non-empty, it becomes the password
     * and the login runs with the username already set by resumeLoginFlow. An empty or null value
     * returns false and nothing further happens, so the user signs in by hand.
     */
    private void loadStoredPassword() {
        TaskRunner.execute(this, new BackgroundTask() {
            @Override
            public Boolean doInBackground() {
                String storedPassword = securityChecker.getPin();

                if (storedPassword != null && !storedPassword.equals("")) {
                    password = storedPassword.toCharArray();
                    return true;
                }

                return false;
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean success) {
                if (success) {
                    try {
                        ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).setPassword("password");
                    }
                    catch (Exception e) {

                    }

                    attemptLogin();
                }
            }

            @Override
            public void onError(Context context, Exception exception) {
                // Failures are only reported to Crashlytics; the form stays as it was, without a
                // message.
                if (exception != null) {
                    Crashlytics.logException(exception);
                }
            }
        });
    }

    private void attemptLogin() {
        setLoading(true);

        // An outdated disclaimer holds the connection until onAccept; onDecline ends the attempt
        // and restores the form.
        if (settingsStore.isDisclaimerOutdated(username)) {
            showTermsOfUse();
        }
        else {
            startConnectionService();
        }
    }

    private void showTermsOfUse() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any dialog already shown under the same tag is dismissed first, so only one
                // terms dialog is ever open.
                TermsOfUseAgreementDialogFragment existingTOUDF = (TermsOfUseAgreementDialogFragment) getSupportFragmentManager().findFragmentByTag("TOUADialogFragment");
                if (existingTOUDF != null) existingTOUDF.dismissAllowingStateLoss();

                TermsOfUseAgreementDialogFragment touaDF = new TermsOfUseAgreementDialogFragment();
                touaDF.setListener(LoginActivity.this);

                touaDF.show(getSupportFragmentManager(), "TOUADialogFragment");
            }
        });
    }

    private void startConnectionService() {
        Intent connectionServiceIntent = new Intent(this, ConnectionService.class);
        connectionServiceIntent.putExtra("username", username);
        // The password is passed as a String extra built from the char array; the array itself is
        // left as it is.
        connectionServiceIntent.putExtra("password", String.valueOf(password));

        startService(connectionServiceIntent);
    }
    //endregion

    //region Dialog Methods
    @Override
    public void onDecline() {
        setLoading(false);
    }

    @Override
    public void onAccept() {
        // Without a PIN, the disclaimer version is recorded only after a successful connection
        // (see pendingSave). With a PIN, it is saved right away.
        if (!pinRequired) {
            pendingSave = true;
        }
        else {
            settingsStore.setDisclaimerVersion(username);
        }

        startConnectionService();
    }

    public void showChangeAccountDialog() {
        ConfirmationDialogFragment existingCDF = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("ConfirmationDF");
        if (existingCDF != null) existingCDF.dismissAllowingStateLoss();

        ConfirmationDialogFragment cdf = new ConfirmationDialogFragment();
        cdf.setTitleAndMessage(getString(R.string.changeAccountDialogTitle), getString(R.string.changeAccountDialogMessage));
        cdf.setButtonLabels(getString(R.string.Yes), getString(R.string.No));
        cdf.setCancelable(true);
        cdf.setListener(this);

        // Set before showing, so onConfirmed can tell this dialog from the ones the superclass
        // handles.
        pendingDialogAction = 1;
        cdf.show(getSupportFragmentManager(), "ConfirmationDF");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        pendingDialogAction = 0;
    }

    @Override
    public void onConfirmed(Object o) {
        log("onConfirmationDialogClickConfirm()");

        // For the change-account dialog, the stored account's security data is wiped off the UI
        // thread, then credentials and contacts are cleared and the phone page is reopened for a
        // new number.
        if (pendingDialogAction == 1) {
            TaskRunner.execute(context, new BackgroundTask() {
                @Override public Void doInBackground() {
                    securityChecker.wipe(settingsStore.getUsername());

                    return null;
                }
            }, new TaskCallback<Void>() {
                @Override
                public void onSuccess(Context context, Void aVoid) {
                    clearCredentials();

                    contactManager.reset();

                    try {
                        ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).enablePhoneInput();
                        ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).requestPhoneFocus();
                        ((LoginPhoneNumberFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(0))).hideChangeAccount();
                        ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).setPassword("");
                    }
                    catch (Exception e) {

                    }
                }

                @Override public void onError(Context context, Exception e) {}
            });
        }
        else {
            // Other confirmations go to the superclass. In both cases the pending action is reset
            // afterwards.
            super.onConfirmed(o);
        }

        pendingDialogAction = 0;
    }
    //endregion

    //region Connection Methods
    @Override
    public void onConnected() {
        // Saves the username and reopens securityChecker for it, since the user who connected may
        // differ from the one opened in resumeLoginFlow.
        settingsStore.setUsername(username);

        if (securityChecker.isOpen()) {
            securityChecker.close();
        }
        securityChecker.open(getApplicationContext(), username);

        // Marks the password as required. onLoginSucceeded later changes this to false when a PIN
        // store exists.
        settingsStore.setPasswordRequired(username, true);

        // With no PIN store yet, the password is stored on a separate thread; passwords of length
        // 0 or 1 are not stored.
        if (!securityChecker.hasPinStore()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (password != null && password.length > 1) {
                        securityChecker.storePin(String.valueOf(password));
                    }
                }
            }).start();
        }

        if (pendingSave) {
            settingsStore.setDisclaimerVersion(username);
            pendingSave = false;
        }

        if (!syncing) {
            syncing = true;
            // Prepare the user's local stores, then register with the server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    // The order matters: contacts are connected and the group store reopened for
                    // this user, then messaging and call logging restart with the password, and
                    // registration comes last. Without a usable password the login is aborted.
                    if (!contactManager.isConnected()) {
                        contactManager.connect(username);
                    }

                    if (groupStore.isOpen()) {
                        groupStore.close();
                    }
                    groupStore.open(username);

                    if (password != null && password.length > 1) {
                        if (messagingController.isStarted()) {
                            messagingController.stop();
                        }

                        if (callLogger.isRecording()) {
                            callLogger.stopRecording();
                        }

                        messagingController.start3(String.valueOf(password));
                        callLogger.startRecording(String.valueOf(password));
                    }

                    if (password != null && password.length > 1) {
                        connectionManager.register(username, String.valueOf(password));
                    }
                    else {
                        abortLogin();
                    }

                    syncing = false;
                }
            }).start();
        }
    }

    @Override
    public void onRegistrationFailed() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because connection callbacks may arrive from other
                // threads.
                showError(getString(R.string.unableToRegister));
                setLoading(false);
            }
        });
    }

    @Override
    public void onUpdateRequired() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.updateApplication));
                setLoading(false);
            }
        });
    }

    @Override
    public void onAuthenticationFailed() {
        // Disconnects only while a submitted login is in progress; after a stored-value login,
        // loginInProgress is false, so only the form is reset.
        if (loginInProgress) {
            abortLogin();
        }

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the rejected credentials so a retry reads new ones from the form.
                clearCredentials();

                showError(getString(R.string.incorrectAuthDetails));
                setLoading(false);
            }
        });
    }

    @Override
    public void onLoginSucceeded() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((LoginPhoneNumberFragment)(((FragmentListAdapter)cvpContent.getAdapter()).getItem(0))).disableOptions();
                    ((LoginPasswordFragment)(((FragmentListAdapter)cvpContent.getAdapter()).getItem(1))).disableInputs();
                }
                catch (Exception e) {

                }
            }
        });

        // Adds the time since the last onStart, in the same way as onStop, before the analytics
        // check below.
        if (startTimeMillis != 0L) {
            activeSeconds += (int) (System.currentTimeMillis() - startTimeMillis) / 1000;
            startTimeMillis = 0L;
        }

        // With a PIN store, later launches can use the PIN, so the password-required flag is
        // cleared along with the pinEntered and keyMaterialSetup markers. Without one, the
        // password stays required.
        if (securityChecker.hasPinStore()) {
            settingsStore.setPasswordRequired(username, false);

            if (settingsStore.hasPinEntered(username)) {
                settingsStore.clearPinEntered(username);
            }

            if (settingsStore.hasKeyMaterialSetup(username)) {
                settingsStore.clearKeyMaterialSetup(username);
            }
        }
        else {
            settingsStore.setPasswordRequired(username, true);
        }


        // Sent at most once per activity, and only when at least one whole second was counted.
        if (!loginAnalyticsSent && activeSeconds > 0) {
            Answers.getInstance().logCustom(new CustomEvent("loginFlowAnalytics")
                    .putCustomAttribute("activeSecondsSpentOnLoginFlow", activeSeconds));

            loginAnalyticsSent = true;
        }

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the GCM registration service only if none is already registering and Play
                // Services pass the check.
                if (!AppLifecycleMonitor.gcmRegistering) {
                    if (AppLifecycleMonitor.getInstance().checkPlayServices(LoginActivity.this)) {
                        Intent intent = new Intent(LoginActivity.this, GcmRegisterIntentService.class);
                        startService(intent);
                    }
                }
            }
        });

        ContactPrefs contactPrefs = new ContactPrefs(this, username);

        // Users with no preferred contacts go to contact selection first. Otherwise RootActivity
        // opens with NO_PIN set.
        if (contactPrefs.getPreferredContacts().isEmpty()) {
            startActivity(new Intent(context, ContactSelectionActivity.class));
        }
        else {
            Intent rootIntent = new Intent(context, RootActivity.class);
            rootIntent.putExtra("NO_PIN", true);
            startActivity(rootIntent);
        }

        // Started after the screen above, so a new account meets PIN creation first.
        if (noAccount) {
            startActivity(new Intent(context, PinCreateActivity.class));
        }

        settingsStore.setUserWasLoggedIn(true);

        // Callbacks are detached after finish so no further connection events reach this activity.
        finish();

        connectionManager.setCallbacks(null);
    }

    @Override
    public void onSlowRegistration() {
        showToast(R.string.loginActivitySlowRegistration);

        logger.info(tag, "Slow registration");
    }

    @Override
    public void onServerUnreachable() {
        if (loginInProgress) {
            abortLogin();
        }

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three failure paths count as registration timeouts and are reported together
                // in onDestroy.
                registrationTimeouts++;
                showError(registrationTimeoutMessage);
                setLoading(false);
            }
        });
    }

    @Override
    public void onRegistrationTimeout() {
        if (loginInProgress) {
            abortLogin();
        }

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registrationTimeouts++;
                showError(registrationTimeoutMessage);
                setLoading(false);
            }
        });
    }

    @Override
    public void onUnableToRegister() {
        if (loginInProgress) {
            abortLogin();
        }

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registrationTimeouts++;
                showError(getString(R.string.unableToRegister));
                setLoading(false);
            }
        });
    }

    @Override
    public void onRegistered() {
    }

    /**
     * Resets loginInProgress and syncing, disconnects on a separate thread, and on the UI thread
     * empties the password field and restores the form. Safe to call from any thread, since UI
     * work is posted.
     */
    void abortLogin() {
        loginInProgress = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionManager.disconnect();
            }
        }).start();

        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((LoginPasswordFragment) (((FragmentListAdapter) cvpContent.getAdapter()).getItem(1))).setPassword("");
                }
                catch (Exception e) {

                }

                setLoading(false);
            }
        });

        syncing = false;
    }
    //endregion

    private void clearCredentials() {
        // Overwrites the password characters with '\0' before dropping the reference.
        username = "";

        if (password != null && password.length > 1) {
            Arrays.fill(password, '\0');

            password = null;
        }
    }

    public void openRegistration() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    //region PinActivity Methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the PinActivity launch in resumeLoginFlow; a successful result with a
        // PIN store continues with the stored-value login.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && securityChecker.hasPinStore()) {
                loginInProgress = false;
                loadStoredPassword();
            }
        }
    }
    //endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other values, such as HARDKEYBOARDHIDDEN_UNDEFINED, leave the logo as it is.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // Show Logo
            ivLogo.setVisibility(View.VISIBLE);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // Hide Logo
            ivLogo.setVisibility(View.GONE);
        }
    }
}
