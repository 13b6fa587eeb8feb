/*
 * Holds the number being dialed and turns dial pad key codes into edits of it: 0 to 9 append
 * digits, 10 and 11 append '*' and '#', 13 deletes the last character and 12 passes the number to
 * the view as a call. After each edit the whole string is pushed to the view, with backspace shown
 * only while the string is non-empty. attachView must run before any key event, since it is what
 * sets the string to empty.
 */
package com.mivetor.anchor.views.widgets.dialpad;

import java.lang.ref.WeakReference;

public class DialPadPresenter implements DialPadContract.Presenter {

    /**
     * Held weakly so the presenter does not keep the view alive; null after detachView, and every
     * use checks both the reference and its target.
     */
    private WeakReference<DialPadContract.View2> viewRef;
    /**
     * Digits and symbols typed so far; reset to empty on attach and on each visibility change, and
     * kept unchanged across a call.
     */
    private String enteredNumber;

    DialPadPresenter() {
    }

    @Override
    public void attachView(DialPadContract.View2 view) {
        log("attachView()");
        this.viewRef = new WeakReference<>(view);
        this.enteredNumber = "";
        // Pushes the empty number so the display clears and the backspace key hides at once.
        updateEnteredPhoneNumber();
    }

    @Override
    public void detachView() {
        log("detachView()");
        // The entered number is kept, so later key presses still edit it but reach no view.
        this.viewRef = null;
    }

    @Override
    public void onViewResumed() {
        log("onViewResumed()");
    }

    @Override
    public void onViewPaused() {
        log("onViewPaused()");
    }

    @Override
    public void onKeyPressed(int key) {
        log("onClickKey() key=" + key);
        // Every key but call redraws the display; a code outside 0 to 13 changes nothing yet still
        // redraws.
        boolean shouldUpdate = true;
        switch (key) {
            case 0: {
                this.enteredNumber += '0';
                break;
            }
            case 1: {
                this.enteredNumber += '1';
                break;
            }
            case 2: {
                this.enteredNumber += '2';
                break;
            }
            case 3: {
                this.enteredNumber += '3';
                break;
            }
            case 4: {
                this.enteredNumber += '4';
                break;
            }
            case 5: {
                this.enteredNumber += '5';
                break;
            }
            case 6: {
                this.enteredNumber += '6';
                break;
            }
            case 7: {
                this.enteredNumber += '7';
                break;
            }
            case 8: {
                this.enteredNumber += '8';
                break;
            }
            case 9: {
                this.enteredNumber += '9';
                break;
            }
            // star key
            case 10: {
                this.enteredNumber += '*';
                break;
            }
            // number sign key
            case 11: {
                this.enteredNumber += '#';
                break;
            }
            // backspace key
            case 13: {
                // Backspace on an empty number does nothing; for example "12#" becomes "12".
                if (this.enteredNumber.length() > 0) {
                    this.enteredNumber = this.enteredNumber.substring(0, this.enteredNumber.length() - 1);
                }
                break;
            }
            // call key
            case 12: {
                final DialPadContract.View2 view = this.viewRef != null ? this.viewRef.get() : null;
                if (view != null) {
                    view.callPhoneNumber(this.enteredNumber);
                }
                // The number is left as entered and the display is not redrawn, since nothing
                // changed.
                shouldUpdate = false;
                break;
            }
        }
        if (shouldUpdate) {
            updateEnteredPhoneNumber();
        }
    }

    @Override
    public void onLongKeyPressed(int key) {
        // Only key 0 has a long-press meaning, appending '+'; any other code just redraws.
        switch (key) {
            case 0: {
                this.enteredNumber += '+';
                break;
            }
        }
        updateEnteredPhoneNumber();
    }

    @Override
    public void onViewVisibilityChanged() {
        log("onViewVisibilityChanged()");
        // Clears on any visibility change, whether the pad is being shown or hidden.
        this.enteredNumber = "";
        updateEnteredPhoneNumber();
    }

    private void updateEnteredPhoneNumber() {
        log("postUpdateEnteredPhoneNumber()");
        final DialPadContract.View2 view = this.viewRef != null ? this.viewRef.get() : null;
        if (view != null) {
            view.setPhoneNumber(this.enteredNumber);
            if (this.enteredNumber.length() > 0) {
                view.showBackspace();
            } else {
                view.hideBackspace();
            }
        }
    }

    // Logging is disabled in this build.
    private void log(String message) {
    }
}
