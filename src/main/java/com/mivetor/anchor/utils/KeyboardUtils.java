/*
 * Hides the soft keyboard for a view's window. The hide runs 50 ms later on the view's message
 * queue, and a null view does nothing.
 */
package com.mivetor.anchor.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideSoftKeyboard(final View view) {

        if (null != view) {

            view.postDelayed(new Runnable() {
                @Override
                public void run() {

                    final InputMethodManager keyboard = (InputMethodManager)
                            view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (null != keyboard) {
                        final IBinder windowToken = view.getWindowToken();
                        // Flag 0 asks for a plain hide, with no special hide conditions.
                        keyboard.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
            }, 50L);
        }
    }
}
