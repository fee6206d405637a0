package com.midavel.android;

import android.util.Log;

/**
 * Hook of the developer-only "test" action; there is no native library behind it.
 */
public class Native {

    public static void hello() {
        // Writes one info line under the "Native" tag and nothing more.
        Log.i("Native", "hello");
    }
}
