package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Moves text through streams as UTF-8; write takes any object as its String.valueOf.
 */
public enum StringStreamIO implements StreamIO {
    /**
     * Holds no state, so one instance serves all callers.
     */
    INSTANCE;

    private static final String ENCODING = "UTF-8";

    @Override
    public String read(InputStream is) throws IOException {
        // Reads to the end of the stream; closing it is left to the caller.
        return IOUtils.toString(is, ENCODING);
    }

    @Override
    public void write(Object object, OutputStream os) throws IOException {
        // A null object is written as the text "null".
        os.write(String.valueOf(object).getBytes(ENCODING));
    }

}
