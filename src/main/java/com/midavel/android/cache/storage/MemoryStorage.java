/*
 * Holds objects in a Hashtable in process memory, matched by the key's equals and hashCode, so
 * entries last only as long as this instance.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.Utils;

import java.util.Hashtable;

public class MemoryStorage extends AbstractStorage {
    private Hashtable<Object, Object> hashTable = new Hashtable<Object, Object>();

    @Override
    public synchronized <T> T get(Object key, Class<T> expectedObjectClass) {
        Object object = null;
        if (key != null && expectedObjectClass != null) {
            object = hashTable.get(key);
            // An object stored under the key that is not an instance of the requested class counts
            // as a miss. For example, a String asked for as a Bitmap gives null, and the entry
            // stays in place.
            if (object == null || !expectedObjectClass.isAssignableFrom(object.getClass())) {
                object = null;
            }
            logger.log("got object '%s' for key '%s'", Utils.className(object), key.toString());
        }

        return (T) object;
    }

    @Override
    public synchronized boolean put(Object key, Object object) {
        boolean succeeded = false;

        if (key != null && object != null) {
            // A later put with an equal key replaces the earlier object. Null keys and objects are
            // refused before this call, since Hashtable rejects them.
            hashTable.put(key, object);
            succeeded = true;
            logger.log("put object '%s' for key '%s'", Utils.className(object), key.toString());
        }

        return succeeded;
    }

    @Override
    public synchronized boolean remove(Object key) {
        // Returns true whether or not the key was present.
        hashTable.remove(key);
        logger.log("removed object for key '%s'", key.toString());
        return true;
    }

    @Override
    public synchronized void clear() {
        hashTable.clear ();
    }
}
