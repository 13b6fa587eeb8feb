/*
 * Collects the values of a multi-page sign-up flow and runs the server steps behind it. Each
 * on...Entered call stores a value and asks the view to turn the page. checkMobilePhoneNumber,
 * verifySmsCode and onRetypePasswordEntered lock input, show loading and start a BackupManager
 * call in a background task; its callbacks unlock input and then either advance or show a toast.
 * All steps share the stored fields, so the phone must be checked before the SMS code is verified,
 * and the other values stored before the retyped password triggers account creation. The view is
 * held weakly, and each call to it is skipped once it is gone.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount;

import android.content.Context;

import java.lang.ref.WeakReference;

import unnamed.BackgroundTask;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.TaskCallback;
import unnamed.TaskRunner;

public class CreateAccountPresenterImpl implements CreateAccountContract.CreateAccountPresenter {
    /**
     * Package-private with no setter here, so it receives its value by injection, which
     * PresenterMembersInjector performs. Each background task reads it, so it must be set before
     * any server step runs.
     */
    BackupManager backupManager;
    /**
     * Weak so the presenter does not keep a destroyed view alive; null before attachView and after
     * detachView.
     */
    private WeakReference<CreateAccountContract.CreateAccountView> viewRef;
    /**
     * False from the moment a server step starts until its callback runs; attachView sets it back
     * to true.
     */
    private boolean interactionsEnabled;
    private String firstName = null;
    private String lastName = null;
    private String email = null;
    private String phoneNumber = null;
    private String smsCode = null;
    private String password = null;
    private String retypePassword = null;
    private boolean termsAccepted = false;
    private String voucherCode = null;
    private String companyName = null;

    public CreateAccountPresenterImpl() {
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    @Override
    public void attachView(CreateAccountContract.CreateAccountView view) {
        log("attachView()");

        // Re-attaching also unlocks input, even if a task started under a previous view is still
        // running.
        viewRef = new WeakReference<>(view);
        interactionsEnabled = true;
    }

    @Override
    public void detachView() {
        log("detachView()");

        // Clearing and then dropping the reference makes every later view lookup find null, so
        // callbacks that arrive after detach update nothing.
        if (viewRef != null)
            viewRef.clear();

        viewRef = null;
    }

    @Override
    public void onViewResumed() {
        // Each resume asks the view to refresh; nothing happens if no view is attached.
        log("onViewResumed()");

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.refreshViews();
    }

    @Override
    public void onViewPaused() {
        log("onViewPaused()");
    }

    @Override
    public void onFirstNameLastNameEntered(String firstName, String lastName) {
        log("onFirstNameLastNameEntered() firstName=" + firstName + "; lastName=" + lastName);

        this.firstName = firstName;
        this.lastName = lastName;
        // Advances without checking the values, so empty or null names are accepted as given.
        moveToNextPage();
    }

    /**
     * Called when email has been entered.
     *
     * @param email Email.
     */
    @Override
    public void onEmailEntered(String email) {
        log("onEmailEntered() email=" + email);

        this.email = email;
        moveToNextPage();
    }

    /**
     * Called when phone number has been entered.
     *
     * @param phoneNumber Phone number.
     */
    @Override
    public void checkMobilePhoneNumber(final String phoneNumber) {
        // Stored before the view check so that verifySmsCode and account creation later send this
        // same number.
        this.phoneNumber = phoneNumber;

        // Locks input and shows loading before the task starts; only the callbacks undo both.
        disableInteractions();
        showLoading();

        CreateAccountContract.CreateAccountView view;
        if (viewRef != null)
            view = viewRef.get();
        else
            view = null;
        // Without a view there is no Context for TaskRunner, so no check starts, and input stays
        // locked with loading requested.
        if (view == null) {
            return;
        }

        TaskRunner.execute(
                view.getContext(),
                new BackgroundTask() {
                    @Override
                    public Object doInBackground() {
                        return checkPhoneNumber();
                    }

                    public Integer checkPhoneNumber() {
                        // Refers to the final parameter rather than the field, so a later call
                        // cannot change the number this task sends.
                        return backupManager.checkPhoneNumber(phoneNumber);
                    }
                },
                new TaskCallback<Integer>() {
                    @Override
                    public void onSuccess(Context context, Integer integer) {
                        // The Integer is passed on unchecked; onCheckPhoneNumberSuccess decides
                        // whether it counts as success.
                        onCheckPhoneNumberSuccess(integer);
                    }

                    @Override
                    public void onError(Context context, Exception exception) {
                        onCheckPhoneNumberError(exception);
                    }
                }
        );
    }

    @Override
    public void verifySmsCode(String smsCode) {
        this.smsCode = smsCode;

        disableInteractions();
        showLoading();

        CreateAccountContract.CreateAccountView view;
        if (viewRef != null)
            view = viewRef.get();
        else
            view = null;
        if (view == null) {
            return;
        }

        TaskRunner.execute(
                view.getContext(),
                new BackgroundTask() {
                    @Override
                    public Object doInBackground() {
                        return verifySms();
                    }

                    public Boolean verifySms() {
                        // The phone number is the field stored by checkMobilePhoneNumber, null if
                        // that step has not run; the code is read from the field set at the start
                        // of this method.
                        return backupManager.verifySms(phoneNumber, CreateAccountPresenterImpl.this.smsCode);
                    }
                },
                new TaskCallback<Boolean>() {
                    @Override
                    public void onSuccess(Context context, Boolean aBoolean) {
                        onVerifySmsSuccess(aBoolean);
                    }

                    @Override
                    public void onError(Context context, Exception exception) {
                        onVerifySmsError(exception);
                    }
                }
        );
    }

    /**
     * Called when password has been entered.
     *
     * @param password Password.
     */
    @Override
    public void onPasswordEntered(String password) {
        log("onPasswordEntered() password=" + password);

        this.password = password;
        moveToNextPage();
    }

    /**
     * Called when password is being entered for the second time.
     *
     * @param retypePassword Password.
     */
    @Override
    public void onRetypePasswordEntered(String retypePassword) {
        log("onRetypePasswordEntered() password=" + retypePassword);

        this.retypePassword = retypePassword;

        disableInteractions();
        showLoading();

        CreateAccountContract.CreateAccountView view;
        if (viewRef != null)
            view = viewRef.get();
        else
            view = null;
        if (view == null) {
            return;
        }

        // An account type of 1 creates a personal account; any other value creates a business
        // account, which also sends companyName.
        if (view.getAccountType() == 1) {
            TaskRunner.execute(
                    view.getContext(),
                    new BackgroundTask() {
                        @Override
                        public Object doInBackground() {
                            return createPersonalAccount();
                        }

                        public Boolean createPersonalAccount() {
                            // All values come from fields filled by earlier pages; a page that was
                            // never completed leaves its field null.
                            return backupManager.createPersonalAccount(firstName, lastName, phoneNumber, password, email);
                        }
                    },
                    new TaskCallback<Boolean>() {
                        @Override
                        public void onSuccess(Context context, Boolean aBoolean) {
                            onCreatePersonalAccountSuccess(aBoolean);
                        }

                        @Override
                        public void onError(Context context, Exception exception) {
                            onCreatePersonalAccountError(exception);
                        }
                    }
            );
        } else {
            TaskRunner.execute(
                    view.getContext(),
                    new BackgroundTask() {
                        @Override
                        public Object doInBackground() {
                            return createBusinessAccount();
                        }

                        public Boolean createBusinessAccount() {
                            return backupManager.createBusinessAccount(firstName, lastName, companyName, phoneNumber, password, email);
                        }
                    },
                    new TaskCallback<Boolean>() {
                        @Override
                        public void onSuccess(Context context, Boolean aBoolean) {
                            onCreateBusinessAccountSuccess(aBoolean);
                        }

                        @Override
                        public void onError(Context context, Exception exception) {
                            onCreateBusinessAccountError(exception);
                        }
                    }
            );
        }
    }

    @Override
    public String getEnteredPassword() {
        log("getEnteredPassword() mPassword=" + password);

        return password;
    }

    @Override
    public boolean isTermsOfUseAccepted() {
        log("getTermsOfUseAccepted() mTermsOfUseAccepted=" + termsAccepted);

        return termsAccepted;
    }

    @Override
    public void onTermsAccepted() {
        log("onTermsAccepted()");

        termsAccepted = true;
    }

    @Override
    public void onTermsNotAccepted() {
        log("onTermsNotAccepted()");

        termsAccepted = false;
    }

    @Override
    public String getCurrentVoucherCode() {
        log("getCurrentVoucherCode() voucherCode=" + voucherCode);

        return voucherCode;
    }

    @Override
    public void saveVoucherCode(String voucherCode) {
        log("saveVoucherCode() voucherCode=" + voucherCode);

        // Kept until getCurrentVoucherCode reads it or resetEnteredValues clears it.
        this.voucherCode = voucherCode;
    }

    /**
     * Called when company name has been entered.
     *
     * @param companyName Company name.
     */
    @Override
    public void onCompanyNameEntered(String companyName) {
        log("onCompanyNameEntered() companyName=" + companyName);

        // Needed only by the business account call in onRetypePasswordEntered.
        this.companyName = companyName;
        moveToNextPage();
    }

    @Override
    public boolean isInteractionsEnabled() {
        log("isInteractionsEnabled()");

        return interactionsEnabled;
    }

    @Override
    public void resetEnteredValues() {
        log("resetEnteredValues()");

        // Clears every stored value, including terms acceptance, but leaves the view reference and
        // the interaction lock untouched.
        this.firstName = null;
        this.lastName = null;
        this.email = null;
        this.phoneNumber = null;
        this.smsCode = null;
        this.password = null;
        this.retypePassword = null;
        this.termsAccepted = false;
        this.voucherCode = null;
        this.companyName = null;
    }

    /**
     * Each view helper below re-reads the weak reference and does nothing when the view is gone.
     */
    private void showLoading() {
        log("showLoading()");

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.showLoading();
    }

    private void hideLoading() {
        log("hideLoading()");

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.hideLoading();
    }

    private void disableInteractions() {
        log("disableViewInteractions()");

        // The flag changes even when the view is gone, so isInteractionsEnabled reflects the lock
        // state on its own.
        interactionsEnabled = false;

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.disableViewInteractions();
    }

    private void enableInteractions() {
        log("enableViewInteractions()");

        interactionsEnabled = true;

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.enableViewInteractions();
    }

    private void showToast(String message) {
        log("showToast() message=" + message);

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.showToast(message);
    }

    /**
     * Only asks the view to advance; the view decides which page comes next.
     */
    private void moveToNextPage() {
        log("moveToNextPage()");

        CreateAccountContract.CreateAccountView view = null;
        if (viewRef != null)
            view = viewRef.get();
        if (view != null)
            view.goToNextPage();
    }

    private void onCheckPhoneNumberSuccess(Integer result) {
        log("onCheckPhoneNumberSuccess() result=" + result);

        // Loading is hidden first for every result, valid or not.
        hideLoading();

        boolean resultValid;
        // Only codes 0 to 3 count as a result; null or any other code is handled as a failed
        // check.
        if (result == null)
            resultValid = false;
        else {
            switch (result.intValue()) {
                case 0:
                case 1:
                case 2:
                case 3:
                    resultValid = true;
                    break;
                default:
                    resultValid = false;
            }
        }

        if (resultValid) {
            showToast("TODO: onCheckPhoneNumberSuccess() result=" + result);

            enableInteractions();
            // Unboxing is safe because a null result never reaches this branch. Code 1 shows the
            // business pages and 0 the personal pages. For 2 or 3, navigateToAccountPage matches
            // no case, so the page set stays as it was before moveToNextPage advances.
            if (result == 1) {
                showToast("TODO: business account process");

                navigateToAccountPage(result);
            } else {
                showToast("TODO: personal account process");

                navigateToAccountPage(result);
            }
            moveToNextPage();
        } else
            onCheckPhoneNumberError(null);
    }

    private void onCheckPhoneNumberError(Exception exception) {
        log("onCheckPhoneNumberError()");

        // Every error path hides loading and unlocks input but does not change page, so the user
        // can retry the same step.
        hideLoading();

        showToast("TODO: onCheckPhoneNumberError()");

        enableInteractions();
    }

    private void onCreatePersonalAccountSuccess(Boolean result) {
        log("onCreatePersonalAccountSuccess() result=" + result);

        hideLoading();

        // A null or false result goes to the error handler with no exception, so the user sees the
        // same failure toast as for a thrown error.
        if (result != null && result) {
            showToast("TODO: onCreatePersonalAccountSuccess() result=true");

            enableInteractions();
            moveToNextPage();
        } else
            onCreatePersonalAccountError(null);
    }

    private void onCreatePersonalAccountError(Exception exception) {
        log("onCreatePersonalAccountError()");

        hideLoading();

        showToast("TODO: onCreatePersonalAccountError()");

        enableInteractions();
    }

    private void onCreateBusinessAccountSuccess(Boolean result) {
        log("onCreateBusinessAccountSuccess() result=" + result);

        hideLoading();

        if (result != null && result) {
            showToast("TODO: onCreateBusinessAccountSuccess() result=true");

            // Same handling as the personal path, so both account types finish by advancing to the
            // next page.
            enableInteractions();
            moveToNextPage();
        } else
            onCreateBusinessAccountError(null);
    }

    private void onCreateBusinessAccountError(Exception exception) {
        log("onCreateBusinessAccountError()");

        hideLoading();

        showToast("TODO: onCreateBusinessAccountError()");

        enableInteractions();
    }

    private void onVerifySmsSuccess(Boolean result) {
        log("onVerifySmsSuccess() result=" + result);

        hideLoading();

        if (result != null && result) {
            showToast("TODO: onVerifySmsSuccess() result=true");

            enableInteractions();
            // Advances only on a true result; otherwise no page change happens.
            moveToNextPage();
        } else
            onVerifySmsError(null);
    }

    private void onVerifySmsError(Exception exception) {
        log("onVerifySmsError()");

        hideLoading();

        showToast("TODO: onVerifySmsError()");

        // Leaves the SMS page open with input unlocked so another code can be entered.
        enableInteractions();
    }

    /**
     * Only 0 and 1 change the view; each switches the page set and then asks the view to refresh.
     */
    private void navigateToAccountPage(int accountType) {
        CreateAccountContract.CreateAccountView view;

        switch (accountType) {
            case 0:
                if (viewRef != null)
                    view = viewRef.get();
                else
                    view = null;
                if (view != null) {
                    view.showPersonalAccountPage();

                    view.refreshViews();
                }
                break;
            case 1:
                if (viewRef != null)
                    view = viewRef.get();
                else
                    view = null;
                if (view != null) {
                    view.showBusinessAccountPage();

                    view.refreshViews();
                }
                break;
        }
    }

    private void log(String text) {
    }
}
