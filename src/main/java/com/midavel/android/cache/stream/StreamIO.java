/*
 * Contract for writing an object to an output stream and reading it back.
 */
package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamIO {
    public Object read(InputStream is) throws IOException;

    public void write(Object object, OutputStream os) throws IOException;

}
