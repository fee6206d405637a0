/*
 * Shows a single- or multi-choice picker over a list of string titles and reports the chosen
 * titles back. show copies the request into the fields on the UI thread, marks the preselected
 * titles and adds the fragment. onCreateDialog builds the AlertDialog from those fields, and
 * deliver gathers the checked titles and posts them to the action on the given handler. Each new
 * request overwrites the fields of the previous one.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.functional.Fn;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A picker of one or several values. One instance is shown again for each request; the chosen
 * values go to the action through the handler.
 */
public class SelectDialogFragment extends DialogFragment {

    private boolean isMultiple;
    private String[] titles;
    private boolean[] checked;
    private Handler handler;
    private Fn.VoidUnary<String[]> action;

    public SelectDialogFragment() {
    }

    /**
     * Does nothing while the picker is already showing.
     */
    public void show(final boolean isMultiple, final String[] titles, final String[] selected, final AppActivity activity,
                     final Handler handler, final Fn.VoidUnary<String[]> action) {
        activity.runOnUiThread(() -> {
            if (isAdded())
                return;
            this.isMultiple = isMultiple;
            this.titles = titles;
            // checked is matched to titles by index. For example, titles {"A","B","C"} with
            // selected {"C","X"} give {false,false,true}: a selected value not among the titles is
            // dropped, and a null selected array checks nothing.
            this.checked = new boolean[titles.length];
            for (int i = 0; i < titles.length; i++)
                checked[i] = ArrayUtils.contains(selected, titles[i]);
            this.handler = handler;
            this.action = action;
            // The fragment has no container, so it shows only as a dialog. Allowing state loss
            // lets a request made after the activity saved its state go through instead of
            // throwing.
            activity.getSupportFragmentManager().beginTransaction().add(this, null).commitAllowingStateLoss();
        });
    }

    public void hide() {
        AppActivity.instance.runOnUiThread(() -> {
            if (isAdded())
                dismissAllowingStateLoss();
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isMultiple) {
            // The list edits checked in place, and the values go out only on OK. Dismissing
            // without OK delivers nothing, and the next show rebuilds checked.
            builder.setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(R.string.ok, (dialog, which) -> deliver());
        } else {
            // The initial choice is the first checked title, or -1 (nothing marked) when none is
            // checked. With {"A","B"} both preselected, only "A" is marked.
            builder.setSingleChoiceItems(titles, ArrayUtils.indexOf(checked, true), (dialog, which) -> {
                // The array is cleared before setting the tap, so exactly one title is delivered
                // and the dialog closes at once.
                Arrays.fill(checked, false);
                checked[which] = true;
                deliver();
                dismiss();
            });
        }
        return builder.create();
    }

    private void deliver() {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++)
            if (checked[i])
                values.add(titles[i]);
        // The values keep title order, and the array is empty when nothing is checked in multiple
        // mode. The action runs on the handler's thread, not on the dialog's.
        final String[] result = values.toArray(new String[values.size()]);
        handler.post(() -> action.apply(result));
    }
}
