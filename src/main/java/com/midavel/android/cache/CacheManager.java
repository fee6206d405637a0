/*
 * Builds one shared set of storages when the class loads and hands them out through static
 * getters: a memory store, a disk store, an HTTP store, and three layered stores that chain them
 * in the order memory, disk, HTTP. The layered stores reuse the same underlying instances, so an
 * object cached through one chain is visible to every chain and getter that shares that level. A
 * single class-to-stream-handler table is built first and passed to every stream-based store, so
 * it must be filled before any storage is constructed.
 */
package com.midavel.android.cache;

import android.graphics.Bitmap;

import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.cache.storage.DiskStorage;
import com.midavel.android.cache.storage.HierarchicStorage;
import com.midavel.android.cache.storage.HttpStorage;
import com.midavel.android.cache.storage.MemoryStorage;
import com.midavel.android.cache.storage.StreamingStorage;
import com.midavel.android.cache.stream.BitmapStreamIO;
import com.midavel.android.cache.stream.JsonArrayStreamIO;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.cache.stream.StringStreamIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so callers reach the storages through the static getters rather than
 * through INSTANCE.
 */
public enum CacheManager {
    INSTANCE;

    private static final StreamingStorage.IoMapping streamIoMapping;
    private static final MemoryStorage memoryStorage;
    private static final DiskStorage diskStorage;
    private static final HttpStorage httpStorage;
    private static final HierarchicStorage memDiskStorage;
    private static final HierarchicStorage diskHttpStorage;
    private static final HierarchicStorage memDiskHttpStorage;

    static {
        // The anonymous subclass fills the table in its instance initializer. Lookups match by
        // assignability, so a subclass of any of these four types also finds its handler.
        streamIoMapping = new StreamingStorage.IoMapping() {
            {
                put(JSONObject.class, JsonStreamIO.INSTANCE);
                put(JSONArray.class, JsonArrayStreamIO.INSTANCE);
                put(Bitmap.class, BitmapStreamIO.INSTANCE);
                put(String.class, StringStreamIO.INSTANCE);
            }
        };
        memoryStorage = new MemoryStorage();
        diskStorage = new DiskStorage("", streamIoMapping);
        httpStorage = new HttpStorage(streamIoMapping);
        // Order matters because HierarchicStorage.get asks levels front to back and copies a hit
        // into the earlier levels that missed, so memory is checked before disk.
        memDiskStorage = new HierarchicStorage(new AbstractStorage[] {
                memoryStorage,
                diskStorage
        }, streamIoMapping);
        // This chain has no memory level, and a download is copied back only to disk because
        // HttpStorage.put stores nothing.
        diskHttpStorage = new HierarchicStorage(new AbstractStorage[] {
                diskStorage,
                httpStorage
        }, streamIoMapping);
        memDiskHttpStorage = new HierarchicStorage(new AbstractStorage[] {
                memoryStorage,
                diskStorage,
                httpStorage
        }, streamIoMapping);
    }

    /**
     * The stores copied this table when they were built, so entries added to it later do not reach
     * them.
     */
    public static StreamingStorage.IoMapping getStreamIoMapping() {
        return streamIoMapping;
    }

    public static MemoryStorage getMemoryStorage() {
        return memoryStorage;
    }

    public static DiskStorage getDiskStorage() {
        return diskStorage;
    }

    public static HttpStorage getHttpStorage() {
        return httpStorage;
    }

    public static HierarchicStorage getMemDiskStorage() {
        return memDiskStorage;
    }

    public static HierarchicStorage getDiskHttpStorage() {
        return diskHttpStorage;
    }

    public static HierarchicStorage getMemDiskHttpStorage() {
        return memDiskHttpStorage;
    }
}
