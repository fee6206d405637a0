/*
 * Wraps a single SelectDialogFragment that shows a single- or multi-choice list, for example for a
 * web page's select element. configure creates the dialog fragment and must run before show or
 * hide. show passes the titles, preselected values, handler and result action through, with the
 * application's static AppActivity instance as host.
 */
package com.midavel.android.controllers;

import android.os.Handler;

import com.midavel.android.AppActivity;
import com.midavel.android.dialogs.SelectDialogFragment;
import com.midavel.android.functional.Fn;
import com.google.inject.Singleton;

@Singleton
public class JsSelectPickerController extends Controller {

    private SelectDialogFragment selectDialogFragment = null;

    public JsSelectPickerController() {
        super();
    }

    @Override
    public void configure() {
        // Each configure call replaces the dialog fragment, so hide afterwards acts only on the
        // new one.
        selectDialogFragment = new SelectDialogFragment();
    }

    public void show(boolean isMultiple, String[] titles, String[] selected, Handler handler, Fn.VoidUnary<String[]> action) {
        selectDialogFragment.show(isMultiple, titles, selected, AppActivity.instance, handler, action);
    }

    public void hide() {
        selectDialogFragment.hide();
    }


}
