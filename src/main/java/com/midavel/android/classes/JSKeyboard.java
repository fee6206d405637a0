/*
 * Object exposed to page JavaScript that reports a fixed keyboard height.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JSKeyboard {
    Context mContext;

    public JSKeyboard(Context c) {
        mContext = c;
    }

    /**
     * Высота клавиатуры не определяется, всегда -1
     */
    @JavascriptInterface
    public int getKeyboardHeight() {
        return -1;
    }
}
