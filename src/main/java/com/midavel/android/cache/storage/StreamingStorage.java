/*
 * Base for storages that keep objects as byte streams. Subclasses only open input and output
 * streams for a key, and the shared static get and put convert objects to bytes and back with a
 * StreamIO handler chosen by class. Each instance has its own handler table, filled by copying a
 * mapping at construction or through the register methods. A read opens the stream, decodes and
 * closes it, and returns null on any caught failure. A write opens the stream, encodes and closes
 * it, and reports whether both steps succeeded.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.Utils;
import com.midavel.android.cache.stream.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/** {@link AbstractStorage}, способный сохранять/загружать объекты из/в порции потоков произвольной длины */
public abstract class StreamingStorage extends AbstractStorage {
    /** класс-разросшийся тип {@code Hashtable<Class, StreamIO>} */
    public static class IoMapping extends Hashtable<Class, StreamIO> {}

    /** Таблица, сопоставляющая классам объекты, осуществляющие потоковый ввод-вывод */
    private IoMapping classIoMapping = new IoMapping();

    public StreamingStorage() {
        super();
    }

    public StreamingStorage(IoMapping ioMapping) {
        // Copies the entries, so later changes to the passed mapping are not seen here.
        classIoMapping.putAll(ioMapping);
    }

    /** Добавить связку класс-обработчик в локальную таблицу */
    public void registerStreamIO(Class objectClass, StreamIO streamIO) {
        classIoMapping.put(objectClass, streamIO);
    }

    /** Получить обработчик, совместимый с переданным классом */
    public StreamIO getStreamIO(Class objectClass) {
        StreamIO value = null;

        // Takes the first entry whose class equals the given class or is a supertype of it.
        // Hashtable order is unspecified, so when two registered classes both match, such as
        // Object and String for a String, either handler may be chosen. Returns null when nothing
        // matches.
        for (Map.Entry<Class, StreamIO> entry: classIoMapping.entrySet()) {
            if (entry.getKey().isAssignableFrom(objectClass)) {
                value = entry.getValue();
                break;
            }
        }

        return value;
    }

    /** Добавить все связки для потокового ввода-вывода (Class -> StreamIO), имеющиеся в переданном списке, в локальный список */
    public void registerStreamIoMapping(IoMapping ioMapping) {
        classIoMapping.putAll(ioMapping);
    }

    /** Получить входящий поток для ключа */
    public abstract InputStream createInputStream(Object key);

    /** Получить исходящий поток для ключа */
    public abstract OutputStream createOutputStream(Object key);

    @Override
    public synchronized <T> T get(Object key, Class<T> expectedObjectClass) {
        // Delegates to the static form so that HttpStorage can run the same logic on another
        // thread without taking this lock.
        return StreamingStorage.get(this, key, expectedObjectClass);
    }

    @Override
    public synchronized boolean put(Object key, Object object) {
        return StreamingStorage.put(this, key, object);
    }

    protected static <T> T get(StreamingStorage storage, Object key, Class<T> expectedObjectClass) {
        Object object = null;
        if (key != null && expectedObjectClass != null) {

            InputStream stream = storage.createInputStream(key);
            Throwable exception = null;

            if (stream != null) {
                try {
                    // The handler is chosen by the requested class. A missing handler throws
                    // NullPointerException, which is caught as a RuntimeException and leaves the
                    // result null. OutOfMemoryError is caught as well, so a decode that runs out
                    // of memory returns null instead of ending the thread.
                    object = storage.getStreamIO(expectedObjectClass).read(stream);
                } catch (IOException e) {
                    exception = e;
                } catch (OutOfMemoryError e) {
                    exception = e;
                } catch (RuntimeException e) {
                    exception = e;
                }
            }

            if (exception != null) {
                exception.printStackTrace();
            }

            // The stream is closed whether or not reading succeeded.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            logger.log("got object '%s' for key '%s'", Utils.className(object), key.toString());
        }

        // Class.cast accepts null, so a miss returns null.
        return (expectedObjectClass == null) ? null : expectedObjectClass.cast(object);
    }

    /**
     * Being static and synchronized, this method locks the class, so writes through it run one at
     * a time across all instances; the instance put also holds the instance lock.
     */
    public static synchronized boolean put(StreamingStorage storage, Object key, Object object) {
        boolean succeeded = false;
        if (key != null && object != null) {
            // Assumed successful until a failed write or close clears it. A null stream from
            // createOutputStream is still handed to write.
            succeeded = true;
            OutputStream stream = storage.createOutputStream(key);

            Exception exception = null;
            try {
                // The handler is chosen from the object's own class; for example, a JSONObject
                // finds the handler registered for JSONObject.
                StreamIO streamIO = storage.getStreamIO(object.getClass());
                streamIO.write(object, stream);
            } catch (IOException e) {
                exception = e;
            } catch (RuntimeException e) {
                exception = e;
            }

            if (exception != null) {
                exception.printStackTrace();
                succeeded = false;
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close also counts as a failed put, even when the write itself
                    // succeeded.
                    succeeded = false;
                }
            }
            logger.log("%sput object '%s' for key '%s'", succeeded ? "" : "failed to ", Utils.className(object), key.toString());
        }
        return succeeded;
    }


}
