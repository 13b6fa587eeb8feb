package com.mivetor.anchor.views.sqrActivities.createaccount.voucher;

/**
 * Used to pass data
 * @see VoucherDialogFragment
 */
public interface VoucherCodeListener {
    /**
     * Receives the confirmed code, already trimmed. It is not called if the listener was collected
     * before confirmation.
     */
    void onVoucherCodeSelected(String voucherCode);
}
