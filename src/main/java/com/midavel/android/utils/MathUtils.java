/*
 * Clamps a value into lowerBound..higherBound; if lowerBound exceeds higherBound, higherBound is
 * returned.
 */
package com.midavel.android.utils;

public class MathUtils {
    public static int constrain(int value, int lowerBound, int higherBound) {
        return Math.min(higherBound, Math.max(lowerBound, value));
    }
    
    public static float constrain(float value, float lowerBound, float higherBound) {
        return Math.min(higherBound, Math.max(lowerBound, value));
    }
}
