/*
 * Reads a JSON array by reading the whole stream as text through StringStreamIO and parsing it,
 * and writes any object's toString() through the same text writer.
 */
package com.midavel.android.cache.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("NullArgumentToVariableArgMethod")
public enum JsonArrayStreamIO implements StreamIO {
    INSTANCE;

    @Override
    public Object read(InputStream is) throws IOException {
        JSONArray ret = null;
        try {
            ret = new JSONArray(StringStreamIO.INSTANCE.read(is));
        } catch (JSONException e) {
            // Malformed text is not thrown to the caller: the trace is printed and null is
            // returned.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void write(Object object, OutputStream os) throws IOException {
        StringStreamIO.INSTANCE.write(object.toString(), os);
    }

}
