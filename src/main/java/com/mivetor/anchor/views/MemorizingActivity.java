/*
 * Shows the certificate text passed in the launching Intent and reports the user's choice through
 * CertificateDecisions, under the id carried in the same Intent. onResume reads both extras and
 * shows a dialog with three buttons. A button press, a cancel or a failure to build the dialog
 * each end in reportDecision, which delivers a code and finishes the activity.
 */
package com.mivetor.anchor.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.mivetor.anchor.R;
import com.mivetor.anchor.security.CertificateDecisions;

import unnamed.AndroidLogger;
import unnamed.LocaleContextWrapper;
import unnamed.Logger;

public class MemorizingActivity extends Activity implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {
    // Tag for debug purposes
    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();
    /**
     * Read from the Intent on each resume and set to 0 when the extra is absent; every reported
     * decision is delivered under this id.
     */
    private int decisionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent i = getIntent();

        // This runs on every resume, so the dialog is built again each time the activity returns
        // to the foreground before a decision finishes it.
        this.decisionId = i.getIntExtra("DECISION.decisionId", 0);
        final String cert = i.getStringExtra("DECISION.cert");

        try {
            // On Lollipop and newer the Material light alert theme is requested; older versions
            // use the default dialog theme.
            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    : new AlertDialog.Builder(this);
            builder.setTitle(R.string.memorizingActivityTitle)
                    .setMessage(cert)
                    .setPositiveButton(R.string.memorizingActivityAcceptCert, this)
                    .setNeutralButton(R.string.memorizingActivityAcceptCertOnce, this)
                    .setNegativeButton(R.string.memorizingActivityDontAcceptCert, this)
                    .setOnCancelListener(this)
                    .create()
                    .show();
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the certificate is rejected so that a
            // decision is still delivered for decisionId.
            reportDecision(1);
        }
    }

    private void reportDecision(int decision) {
        CertificateDecisions.deliverDecision(decisionId, decision);
        // finish follows delivery, so each decision closes this activity.
        finish();
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before reportDecision finishes the activity.
        dialog.dismiss();

        // Decision codes: 3 accept, 2 accept once, 1 reject
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                reportDecision(3);
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: {
                reportDecision(2);
                break;

            }
            case DialogInterface.BUTTON_NEGATIVE:
            // Any button other than positive or neutral counts as a rejection.
            default: {
                reportDecision(1);
            }
        }
    }

    /**
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with Back, is treated as a rejection.
        reportDecision(1);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
}
