/*
 * Defines the two sides of the account-creation screen. The presenter receives each value the user
 * enters, keeps it and runs the server checks. The view shows loading and toasts, turns pages,
 * blocks or allows input, and switches between personal and business page sets. The presenter
 * reaches the view only through this interface.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import android.content.Context;

import unnamed.BasePresenter;
import unnamed.BaseView;

interface CreateAccountContract {
    interface CreateAccountPresenter extends BasePresenter<CreateAccountView> {
        void onFirstNameLastNameEntered(String firstName, String lastName);

        void onEmailEntered(String email);

        void checkMobilePhoneNumber(String phoneNumber);

        void verifySmsCode(String smsCode);

        String getEnteredPassword();

        void onPasswordEntered(String password);

        void onRetypePasswordEntered(String retypePassword);

        boolean isTermsOfUseAccepted();

        void onTermsAccepted();

        void saveVoucherCode(String voucherCode);

        void onTermsNotAccepted();

        void onCompanyNameEntered(String companyName);

        String getCurrentVoucherCode();

        boolean isInteractionsEnabled();

        void resetEnteredValues();
    }

    interface CreateAccountView extends BaseView {
        void showLoading();

        void hideLoading();

        void goToNextPage();

        void showToast(String message);

        void refreshViews();

        /**
         * Read by the presenter to choose which account is created; the value 1 selects the
         * personal account call.
         */
        int getAccountType();

        void disableViewInteractions();

        void enableViewInteractions();

        Context getContext();

        void showPersonalAccountPage();

        void showBusinessAccountPage();
    }
}
