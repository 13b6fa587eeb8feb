package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.mivetor.anchor.views.RegisterActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountActivity;
import com.mivetor.anchor.views.sqrActivities.splash.SplashActivity;
import com.mivetor.anchor.views.sqrActivities.termsofuse.TermsOfUseActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.mivetor.anchor.Screens.next;
import static com.mivetor.anchor.Screens.string;
import static com.mivetor.anchor.Screens.tap;
import static com.mivetor.anchor.Screens.toast;
import static com.mivetor.anchor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the login screen: the wizard's pages, their checks, and the back end's sign-up calls. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static final String PASSWORD = "Sign-up-9";

    @Before
    public void setUp() {
        Hosts.start();
    }

    /** Login → create account → personal: number, names, e-mail, password twice with the terms, SMS code; then the splash. */
    @Test
    public void newUserCreatesPersonalAccount() {
        String phone = Hosts.newNumber();
        CreateAccountActivity wizard = wizard(R.id.a_welcome_ll_account_type_personal);

        type(wizard, R.id.f_create_account_mobile_phone_et, phone);
        nextPage(wizard, 1);                                   // checkPhoneNumber: free
        type(wizard, R.id.f_create_account_fnln_et_first_name, "Ada");
        refused(wizard, R.string.error_empty_last_name);
        type(wizard, R.id.f_create_account_fnln_et_last_name, "Lovelace");
        nextPage(wizard, 2);
        type(wizard, R.id.f_create_account_email_et_email, "ada@");
        refused(wizard, R.string.error_invalid_email);
        type(wizard, R.id.f_create_account_email_et_email, "ada@example.org");
        nextPage(wizard, 3);
        type(wizard, R.id.f_create_account_password_et, PASSWORD);
        nextPage(wizard, 4);
        passwordAgainWithTerms(wizard);
        nextPage(wizard, 5);                                   // createPersonalAccount, SMS sent
        assertTrue((Boolean) Hosts.backend("hasAccount", phone));
        type(wizard, R.id.f_create_account_sms_code_et, Hosts.smsCode(phone));
        finish(wizard);                                        // verifySms
    }

    /**
     * A number its company prepared: the wizard turns to the business pages; empty, unequal and
     * wrong input is refused with the app's messages; then createBusinessAccount and the SMS code.
     */
    @Test
    public void preparedBusinessNumberGetsItsPassword() {
        String phone = Hosts.newNumber();
        Hosts.backend("addBusinessNumber", phone, "Acme");
        CreateAccountActivity wizard = wizard(R.id.a_welcome_ll_account_type_business);

        refused(wizard, R.string.error_empty_mobile_phone_number);
        type(wizard, R.id.f_create_account_mobile_phone_et, phone);
        nextPage(wizard, 1);                                   // checkPhoneNumber: business, pages 7, 3, 4, 5
        assertEquals(4, pager(wizard).getAdapter().getCount());
        refused(wizard, R.string.error_empty_password);
        type(wizard, R.id.f_create_account_password_et, PASSWORD);
        nextPage(wizard, 2);
        type(wizard, R.id.f_create_account_retype_password_et, PASSWORD + "x");
        refused(wizard, R.string.error_invalid_retype_password);
        type(wizard, R.id.f_create_account_retype_password_et, PASSWORD);
        refused(wizard, R.string.error_terms_of_use_not_accepted);
        passwordAgainWithTerms(wizard);
        nextPage(wizard, 3);                                   // createBusinessAccount, SMS sent
        refused(wizard, R.string.error_empty_sms_code);
        String code = Hosts.smsCode(phone);
        type(wizard, R.id.f_create_account_sms_code_et, code.equals("000000") ? "111111" : "000000");
        tap(wizard, R.id.a_create_account_iv_arrow_right);
        Hosts.waitFor("the wrong code refused", 20, () -> "TODO: onVerifySmsError()".equals(toast()));
        type(wizard, R.id.f_create_account_sms_code_et, code);
        finish(wizard);
    }

    /** Turning the device on the wizard's first page keeps the wizard open, and its pages work on. */
    @Test
    public void wizardStaysOpenWhenTheDeviceTurns() {
        WelcomeActivity welcome = welcome();
        tap(welcome, R.id.a_welcome_ll_account_type_personal);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        Bundle state = new Bundle();
        Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().saveInstanceState(state);
        CreateAccountActivity wizard = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup(state).get();
        assertFalse(wizard.isFinishing());
        Screens.idle(500);
        type(wizard, R.id.f_create_account_mobile_phone_et, Hosts.newNumber());
        nextPage(wizard, 1);
    }

    /** From the app's start: the login screen's "create account", then the account type. */
    private static CreateAccountActivity wizard(int accountType) {
        WelcomeActivity welcome = welcome();
        tap(welcome, accountType);
        return next(welcome, CreateAccountActivity.class);
    }

    private static WelcomeActivity welcome() {
        LoginActivity login = Screens.start();
        tap(login, R.id.f_login_phone_number_tv_create_account);
        return next(next(login, RegisterActivity.class), WelcomeActivity.class);
    }

    /** The right arrow, then the page the wizard (and the back end, where the page asks it) moves to. */
    private static void nextPage(CreateAccountActivity wizard, int page) {
        tap(wizard, R.id.a_create_account_iv_arrow_right);
        Hosts.waitFor("page " + page, 20, () -> pager(wizard).getCurrentItem() == page);
    }

    private static void refused(CreateAccountActivity wizard, int message) {
        int page = pager(wizard).getCurrentItem();
        tap(wizard, R.id.a_create_account_iv_arrow_right);
        assertEquals(string(message), toast());
        assertEquals(page, pager(wizard).getCurrentItem());
    }

    /** The password typed again, and the terms of use accepted on their own screen. */
    private static void passwordAgainWithTerms(CreateAccountActivity wizard) {
        type(wizard, R.id.f_create_account_retype_password_et, PASSWORD);
        tap(wizard, R.id.f_create_account_retype_password_tv_explanation);
        Intent termsIntent = shadowOf(wizard).peekNextStartedActivity();
        TermsOfUseActivity terms = next(wizard, TermsOfUseActivity.class);
        tap(terms, R.id.a_terms_of_use_tv_agree);
        shadowOf(wizard).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
    }

    /** The SMS code page is the last: its check ends the wizard on the splash screen with text. */
    private static void finish(CreateAccountActivity wizard) {
        tap(wizard, R.id.a_create_account_iv_arrow_right);
        Hosts.waitFor("the end of the sign-up", 20, wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        SplashActivity splash = next(wizard, SplashActivity.class);
        assertTrue(splash.getIntent().getBooleanExtra("extra_splash_with_text", false));
    }

    private static ViewPager pager(CreateAccountActivity wizard) {
        return (ViewPager) wizard.findViewById(R.id.a_create_account_cvp);
    }
}
