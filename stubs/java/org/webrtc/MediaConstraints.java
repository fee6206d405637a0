package org.webrtc;

import java.util.LinkedList;

/** Stand-in for libjingle's MediaConstraints: the key/value constraints of a stream or connection. */
public class MediaConstraints {
    public final LinkedList<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final LinkedList<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    boolean isMandatoryTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) return "true".equals(pair.value);
        }
        return false;
    }
}
