/*
 * Builds the scanner app's SCAN intent and checks whether any activity on the device can take it.
 * If none can, a dialog links to the scanner's page in the store.
 */
package com.midavel.android.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.midavel.android.R;

/**
 * Scans with the separate scanner app, by intent; its result comes back in SCAN_RESULT and SCAN_RESULT_FORMAT.
 */
public class BarCodeScanner {
    /**
     * Both the scan action and the store link are built from this package name.
     */
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

    public static Intent makeIntent() {
        return new Intent(SCANNER_PACKAGE + ".SCAN");
    }

    public static boolean isScannerInstalled(Context context) {
        // MATCH_DEFAULT_ONLY keeps only the activities an implicit startActivity with this intent
        // would reach; an empty list means starting it would throw ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(makeIntent(), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Tells that no scanner is installed and offers to install one from the store.
     */
    public static void showErrorDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.barcode_scanner_title)
                .setMessage(R.string.barcode_scanner_install)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The market link needs a store app; without one the exception is
                            // printed and the dialog just closes.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
