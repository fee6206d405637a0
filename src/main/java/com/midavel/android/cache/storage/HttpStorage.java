/*
 * Read-only storage that treats the key's string form as a URL, downloads it through
 * HttpRetriever, and decodes the body with the handler registered for the requested class. put and
 * remove return false, and clear does nothing, so a layered storage never caches into this level.
 * A call made on the main thread is handed to a single background thread and waited for; calls on
 * other threads download directly.
 */
package com.midavel.android.cache.storage;

import android.os.Looper;

import com.midavel.android.BeggarsProfiler;
import com.midavel.android.http.HttpRetriever;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** {@link StreamingStorage} с бекэндом для HTTP получения */
public class HttpStorage extends StreamingStorage {

    /**
     * A single worker thread, so downloads requested from the main thread run one at a time.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private BeggarsProfiler profiler = new BeggarsProfiler(getClass().getSimpleName());

    public HttpStorage() {
        super();
    }

    public HttpStorage(IoMapping ioMapping) {
        super(ioMapping);
    }

    @Override
    public synchronized <T> T get(Object key, final Class<T> expectedObjectClass) {
        final String url = key.toString();

        Object object = null;
        profiler.start();
        // Off the main thread, the inherited logic runs right here and reads through
        // createInputStream below.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            object = super.get(url, expectedObjectClass);
        } else {
            final HttpStorage storage = this;
            Exception e = null;

            try {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // network access is not allowed on the main thread, so the request runs on the executor
                Future<Object> future = executorService.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Calls the static helper rather than this synchronized get, because the
                        // waiting caller still holds this object's lock and the worker would
                        // otherwise block on it forever.
                        return StreamingStorage.get(storage, url, expectedObjectClass);
                    }
                });

                // Blocks the main thread until the task ends. If it is interrupted or the task
                // fails, the object stays null and the exception is printed.
                object = future.get();
            } catch (InterruptedException e1) {
                e = e1;
            } catch (ExecutionException e1) {
                e = e1;
            }


            if (e != null) {
                e.printStackTrace();
            }
        }
        profiler.logPeriod("retrieved in");
        profiler.dumpLog();

        // Class.cast passes null through, so a failed download returns null.
        return expectedObjectClass.cast(object);
    }

    @Override
    public boolean put(Object key, Object object) {
        return false;
    }

    @Override
    public boolean remove(Object key) {
        return false;
    }

    @Override
    public synchronized void clear() {
    }

    @Override
    public InputStream createInputStream(Object key) {
        // The shared get closes this stream once reading has finished.
        return HttpRetriever.getData(key.toString()).inputStream;
    }

    @Override
    public OutputStream createOutputStream(Object key) {
        return null;
    }

    private final String tryToDecodeURL(String url) {
        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (decodedUrl == null) {
            try {
                decodedUrl = URLDecoder.decode(url, "Cp1251");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (decodedUrl == null) {
            decodedUrl = url;
        }

        return decodedUrl;
    }
}
