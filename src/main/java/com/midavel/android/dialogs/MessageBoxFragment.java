package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;

/**
 * A message with an OK button; an empty title is left out.
 */
public class MessageBoxFragment extends DialogFragment {

    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";

    /**
     * From a worker thread, waits until the activity is in front again before showing.
     */
    public static void show(final String title, final String message) {
        // the UI thread can't wait for onResume, which runs on it
        if (Looper.myLooper() != Looper.getMainLooper())
            Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
        // On the UI thread this runs at once; from a worker it runs once the activity is back in
        // front.
        AppActivity.instance.runOnUiThread(() -> showWithoutFreezeThread(title, message));
    }

    /**
     * On the UI thread.
     */
    public static void showWithoutFreezeThread(String title, String message) {
        MessageBoxFragment messageBox = new MessageBoxFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_MESSAGE, message);
        messageBox.setArguments(args);
        // Does not throw after onSaveInstanceState, though the dialog may then be lost.
        AppActivity.instance.getSupportFragmentManager().beginTransaction().add(messageBox, null).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments survive re-creation, so after a rotation the dialog is rebuilt with the same
        // text.
        String title = getArguments().getString(ARGUMENT_TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARGUMENT_MESSAGE))
                .setPositiveButton(R.string.ok, null);
        // A null or "" title leaves the dialog with no title area.
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        return builder.create();
    }
}
