/*
 * Defines the two halves of the dial pad: a view that shows the number, toggles backspace and
 * requests calls, and a presenter fed key codes.
 */
package com.mivetor.anchor.views.widgets.dialpad;

import unnamed.BasePresenter;
import unnamed.BaseView;

interface DialPadContract {

    interface View2 extends BaseView {

        void callPhoneNumber(String phoneNumber);

        void setPhoneNumber(String phoneNumber);

        void showBackspace();

        void hideBackspace();
    }

    interface Presenter extends BasePresenter<View2> {

        void onKeyPressed(int key);

        void onLongKeyPressed(int key);

        void onViewVisibilityChanged();
    }
}
