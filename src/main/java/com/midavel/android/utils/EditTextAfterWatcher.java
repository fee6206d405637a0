package com.midavel.android.utils;

import android.text.TextWatcher;

/**
 * A TextWatcher for those that only need afterTextChanged.
 */
public abstract class EditTextAfterWatcher implements TextWatcher {

    /**
     * The two unused callbacks stay empty; afterTextChanged is left to subclasses.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
