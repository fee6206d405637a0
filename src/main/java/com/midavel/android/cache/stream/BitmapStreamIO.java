/*
 * Single-instance StreamIO that decodes a bitmap from a stream and writes a bitmap back as PNG.
 */
package com.midavel.android.cache.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum BitmapStreamIO implements StreamIO {
    INSTANCE;

    @Override
    public Object read(InputStream is) throws IOException {
        return  BitmapFactory.decodeStream(is);
    }

    /**
     * The object must be a Bitmap; PNG is lossless, so Android ignores the quality value 80.
     */
    @Override
    public void write(Object object, OutputStream os) throws IOException {
        ((Bitmap)object).compress(Bitmap.CompressFormat.PNG, 80, os);
    }

}
