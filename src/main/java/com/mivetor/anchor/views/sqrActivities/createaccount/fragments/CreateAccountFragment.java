package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import android.support.v4.app.Fragment;

/**
 * A page of the sign-up wizard. CreateAccountActivity drives the page in view through these
 * calls: the right arrow asks it to move on (the page checks its input and reports it to the
 * activity), and while a server request runs the page shows its loading overlay and locks its
 * input.
 */
public abstract class CreateAccountFragment extends Fragment {

    /**
     * Checks the page's input; if it is valid, hands it to the activity, which moves to the next
     * page. Invalid input is reported to the user and the page stays.
     */
    public abstract void goToNextPageIfPossible();

    public abstract void disableInteractions();

    public abstract void enableInteractions();

    public abstract void showLoading();

    public abstract void hideLoading();
}
