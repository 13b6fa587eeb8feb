package com.mivetor.anchor.views.sqrActivities.createaccount.voucher;

import unnamed.BasePresenter;
import unnamed.BaseView;

/**
 * Pairs the voucher dialog's view and presenter. The view forwards clicks, and the presenter
 * answers by calling closeDialog or onVoucherSaved. Both interfaces are package-private.
 */
public class VoucherContract {

    /**
     * @see VoucherDialogFragment responsible for showing the voucher dialog view
     */
    interface VoucherView extends BaseView {
        /**
         * Close the current dialog view
         */
        void closeDialog();

        /**
         * Save a voucher code
         * @param voucherCode : associated voucher code
         */
        void onVoucherSaved(String voucherCode);
    }

    /**
     * @see VoucherPresenterImpl implementation of the presenter
     */
    interface VoucherPresenter extends BasePresenter<VoucherView> {
        /**
         * Called when the user confirms a voucher code
         * @param voucherCode : voucher to be confirmed
         */
        void confirmVoucher(String voucherCode);

        /**
         * Cancel the process
         */
        void cancel();
    }
}
