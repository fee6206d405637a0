package com.midavel.android.classes;

import com.midavel.android.AppActivity;
import com.midavel.android.adapters.LoadDataListener;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.storage.AbstractStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Loads a URL on a background thread, from cache or HTTP, and reports the outcome to the
 * listeners.
 */
public class DataDownloader {
    /**
     * URLs that have already had one successful load; it is shared by all instances and their
     * worker threads, so it is synchronized.
     */
    private static final Set<String> firstTimeRequestStatuses = Collections.synchronizedSet(new HashSet<String>());

    String url = "";
    Boolean useCache = true;
    Boolean convertToJson = true;
    /**
     * When set before execute(), this text is used in place of loading and is never written to the
     * cache.
     */
    String data = null;

    public Boolean getUseCache() {
        return useCache;
    }

    public void setUseCache(Boolean useCache) {
        this.useCache = useCache;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setData(String data) {
        this.data = data;
    }

    ArrayList<LoadDataListener> listeners = new ArrayList<LoadDataListener>();

    public ArrayList<LoadDataListener> getListeners() {
        return listeners;
    }

    public void addListener(LoadDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LoadDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every listener callback, including onFinish, runs on the new worker thread, not the UI
     * thread.
     */
    public void execute() {
        Thread request = new Thread(new Runnable() {

            @Override
            public void run() {
                onStart();

                /**
                 * Connection to network is not alway accurate. We may
                 * establish a connection, but it turns out that there is actually
                 * no connection. That's why first time load data from network when does not exist
                 * record in firstTimeRequestStatuses
                 */

                final boolean firstTimeRequestPerformed = firstTimeRequestStatuses.contains(url);
                // Preloaded text means the cache was never consulted for this run.
                final boolean dataWasPreloaded = (data != null);

                // first try to load data from cache
                if (data == null && useCache && (firstTimeRequestPerformed || !AppActivity.instance.isNetworkAvailable())) {
                    // The cache is read only after an earlier success for this URL, or when there
                    // is no network.
                    data = CacheManager.getMemDiskStorage().get(url, String.class);
                }

                try {
                    // cache miss or cache is disabled:
                    // download data by HTTP
                    if (data == null) {
                        // Reached on a cache miss, when caching is off, or on a first request.
                        data = CacheManager.getHttpStorage().get(url, String.class);
                    }

                    if (data == null) {
                        // A null body from both the cache and HTTP is reported as a connection
                        // error.
                        onNetworkConnectionError();
                    } else {
                        // ok
                        Object result = convertToJson ? new JSONObject(data) : data;
                        onDataReceived(result);
                        // Later requests for this URL may now be answered from the cache.
                        firstTimeRequestStatuses.add(url);

                        if (useCache) {
                            // cache downloaded data; preloaded data is not cached, and any cached copy is
                            // dropped so that the next request downloads it again
                            AbstractStorage storage = CacheManager.getMemDiskStorage();
                            if (dataWasPreloaded) {
                                storage.remove(url);
                                // Clearing the mark makes the next request for this URL go to the
                                // network again.
                                firstTimeRequestStatuses.remove(url);
                            } else {
                                storage.put(url, data);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse and storage exceptions are reported here; onFinish still runs
                    // afterwards.
                    onError(e);
                }
                // Loaded text is dropped, so a later execute() loads again instead of taking it
                // as preloaded.
                if (!dataWasPreloaded)
                    data = null;
                onFinish();
            }
        });
        request.start();
    }

    private void onDataReceived(Object data) {
        for (LoadDataListener listener : listeners) {
            listener.onDataReceived(data);
        }
    }

    private void onNetworkConnectionError() {
        for (LoadDataListener listener : listeners) {
            listener.onNetworkConnectionError();
        }
    }

    public void onStart() {
        for (LoadDataListener listener : listeners) {
            listener.onStartDataRequest();
        }
    }

    public void onError(Exception e) {
        for (LoadDataListener listener : listeners) {
            listener.onErrorRequest(e);
        }
    }

    public void onFinish() {
        for (LoadDataListener listener : listeners) {
            listener.onFinishDataRequest();
        }
        // Listeners are dropped after every run, so they must be added again before another
        // execute().
        listeners.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
