package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.functional.Fn;

import java.util.concurrent.CountDownLatch;

/**
 * Asks whether to go on with a server whose certificates are not trusted.
 */
public class CertificateDialogFragment extends DialogFragment {

    private static final String ARGUMENT_HOST = "host";

    /**
     * Counted down once, in onDismiss, however the dialog closes.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Written on the UI thread and read by the waiting worker.
     */
    private volatile boolean trusted = false;

    /**
     * Blocks the calling worker thread until the user answers; a dialog closed without an answer
     * means no. The caller passes the answer to its callback itself.
     */
    public static boolean ask(String host, Fn.VoidUnary<Boolean> callback) {
        // Must not run on the UI thread: await would block the very thread that has to show the
        // dialog.
        final CertificateDialogFragment dialog = new CertificateDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_HOST, host);
        dialog.setArguments(args);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        AppActivity.instance.runOnUiThread(() ->
                AppActivity.instance.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss());
        try {
            dialog.answered.await();
        } catch (InterruptedException e) {
            // When interrupted, the flag is restored and the current answer, false unless yes was
            // already pressed, is returned.
            Thread.currentThread().interrupt();
        }
        return dialog.trusted;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String host = getArguments().getString(ARGUMENT_HOST);
        // The yes handler runs before the dialog dismisses, so trusted is set before the latch
        // opens.
        return new AlertDialog.Builder(getActivity())
                .setTitle(host)
                .setMessage(getString(R.string.certificate_not_trusted, host))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> trusted = true)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back presses and touches outside the dialog land here too, leaving trusted false.
        answered.countDown();
    }
}
