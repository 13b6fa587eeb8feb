package com.mivetor.anchor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinCreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.mivetor.anchor.Screens.string;
import static com.mivetor.anchor.Screens.tap;
import static com.mivetor.anchor.Screens.text;
import static com.mivetor.anchor.Screens.toast;
import static com.mivetor.anchor.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in from the app's start: number, password, terms, the connection service and the back end's answer. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    private static final String PASSWORD = "Log-in-7";

    /**
     * An empty number or password never leaves the screen, a one-character password is refused as
     * blank, a wrong password is refused by the back end (token 401) with the app's message, and
     * without a network the server is unreachable.
     */
    @Test
    public void emptyFieldsWrongPasswordAndNoNetworkAreRefused() {
        Hosts.start();
        String user = Hosts.newAccount(PASSWORD);
        LoginActivity login = Screens.start();
        tap(login, R.id.a_login_iv_arrow_right);
        assertEquals(string(R.string.error_empty_mobile_phone_number), toast());

        typeNumberAndPassword(login, user, "");
        assertEquals(string(R.string.error_empty_password), toast());
        type(login, R.id.f_login_password_et, "x");
        tap(login, R.id.a_login_iv_arrow_right);
        assertEquals(string(R.string.blankAuthDetails), text(login, R.id.f_login_password_tv_error));

        type(login, R.id.f_login_password_et, PASSWORD + "-wrong");
        tap(login, R.id.a_login_iv_arrow_right);
        acceptTermsAndConnect(login);
        String refused = string(R.string.incorrectAuthDetails);
        Hosts.waitFor("the refusal", 30, () -> refused.equals(text(login, R.id.f_login_password_tv_error)));
        assertFalse(login.isFinishing());

        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.f_login_password_et, PASSWORD);
        tap(login, R.id.a_login_iv_arrow_right);
        acceptTermsAndConnect(login);
        String unreachable = string(R.string.registrationTimeout);
        Hosts.waitFor("the server unreachable", 30, () -> unreachable.equals(text(login, R.id.f_login_password_tv_error)));
        assertFalse(login.isFinishing());
    }

    /**
     * A first log-in opens the contact picker and then the PIN setup; the PIN screen that a return
     * from the background opens refuses a wrong PIN; after signing out the login screen shows the
     * saved number with "change account", which clears it.
     */
    @Test
    public void firstLogInPinSignOutAndChangeAccount() {
        Hosts.start();
        Calls.forgetSipStack();
        String user = Hosts.newAccount(PASSWORD);
        LoginActivity login = Screens.start();
        typeNumberAndPassword(login, user, PASSWORD);
        acceptTermsAndConnect(login);
        Hosts.waitFor("the log-in", 60, login::isFinishing);
        // the PIN setup over the picker (Robolectric hands out the latest start first)
        PinCreateActivity create = Screens.next(login, PinCreateActivity.class);
        Screens.next(login, ContactSelectionActivity.class);
        type(create, R.id.a_pin_create_et, "123");
        tap(create, R.id.a_pin_create_b_confirm);
        assertEquals(string(R.string.a_pin_create_too_short), toast());
        type(create, R.id.a_pin_create_et, "1234");
        type(create, R.id.a_pin_create_et_repeat, "1234");
        tap(create, R.id.a_pin_create_b_confirm);
        assertEquals(string(R.string.a_pin_create_saved), toast());
        assertTrue(create.isFinishing() && CeerusApplication.loggedIn);

        CeerusApplication.inBackground = true;
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        PinActivity pin = Screens.next(root, PinActivity.class);
        type(pin, R.id.a_pin_et, "4321");
        tap(pin, R.id.a_pin_b_confirm);
        assertEquals(string(R.string.a_pin_wrong), toast());
        assertFalse(pin.isFinishing());
        type(pin, R.id.a_pin_et, "1234");
        tap(pin, R.id.a_pin_b_confirm);
        assertTrue(pin.isFinishing());

        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(3, false);   // the Settings tab
        Screens.idle(500);
        tap(root, R.id.toolbarSignOut);
        tap(((DialogFragment) root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF")).getDialog()
                .findViewById(R.id.d_confirmation_tv_yes));
        LoginActivity again = Screens.next(root, LoginActivity.class);
        assertEquals(user, text(again, R.id.f_login_phone_number_et));
        tap(again, R.id.f_login_phone_number_tv_change_account);
        tap(((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("ConfirmationDF")).getDialog()
                .findViewById(R.id.d_confirmation_tv_yes));
        Hosts.waitFor("the account forgotten", 10,
                () -> again.findViewById(R.id.f_login_phone_number_et).isEnabled());
        assertEquals(android.view.View.GONE, again.findViewById(R.id.f_login_phone_number_tv_change_account).getVisibility());
    }

    static void typeNumberAndPassword(LoginActivity login, String user, String password) {
        type(login, R.id.f_login_phone_number_et, user);
        tap(login, R.id.a_login_iv_arrow_right);
        type(login, R.id.f_login_password_et, password);
        tap(login, R.id.a_login_iv_arrow_right);
    }

    /** The terms of use on the first log-in of a number, then the connection service the screen started. */
    static ServiceController<ConnectionService> acceptTermsAndConnect(LoginActivity login) {
        DialogFragment terms = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("TOUADialogFragment");
        tap(terms.getDialog().findViewById(R.id.d_toua_tv_accept));
        return Robolectric.buildService(ConnectionService.class, Screens.service(ConnectionService.class)).create().startCommand(0, 1);
    }
}
