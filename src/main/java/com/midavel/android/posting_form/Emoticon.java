/*
 * Holds immutable emoticon data: either a bundled bitmap or an image URL, with the other left
 * null, plus the emoticon's text.
 */
package com.midavel.android.posting_form;

import android.graphics.Bitmap;

public class Emoticon {
    public final Bitmap image;
    public final String imageUrl;
    public final String text;

    public Emoticon(Bitmap image, String text) {
        this.image = image;
        this.imageUrl = null;
        this.text = text;
    }

    public Emoticon(String imageUrl, String text) {
        this.image = null;
        this.imageUrl = imageUrl;
        this.text = text;
    }
}
