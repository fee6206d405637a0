package com.midavel.android.classes;

import android.content.Context;

/**
 * Object that supplies the keyboard height to page scripts.
 */
public class JSKeyboard {
    Context mContext;

    public JSKeyboard(Context c) {
        mContext = c;
    }

    /**
     * Высота клавиатуры не определяется, всегда -1
     */
    public int getKeyboardHeight() {
        return -1;
    }
}
