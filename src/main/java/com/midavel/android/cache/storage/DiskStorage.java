/*
 * Keeps each cached object as one file in a per-instance directory below a fixed folder on
 * external storage, and names the file from the key's hash code. StreamingStorage does the
 * encoding and decoding; this class only opens file streams and handles removal, clearing and
 * modification times. The directory is created at construction and again on demand in
 * getCacheFile, so a directory deleted from outside is rebuilt on the next access.
 */
package com.midavel.android.cache.storage;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DiskStorage extends StreamingStorage {
    private static final File globalDiskStorageBaseDirectory;

    static {
        globalDiskStorageBaseDirectory = new File(Environment.getExternalStorageDirectory(), "data/bitrixcache/");
    }

    private File storageBaseDirectory = null;

    /**
     * Constructors without a mapping start with an empty handler table, so get returns null and
     * put returns false until handlers are registered.
     */
    public DiskStorage() {
        construct("");
    }

    public DiskStorage(String storageBaseDirectory) {
        construct(storageBaseDirectory);
    }

    public DiskStorage(String storageBaseDirectory, IoMapping ioMapping) {
        super(ioMapping);
        construct(storageBaseDirectory);
    }

    @Override
    public synchronized boolean remove(Object key) {
        boolean succeeded = false;
        if (key != null) {
            File file = getCacheFile(key);
            succeeded = file.delete();
            logger.log("%s file '%s' for key '%s'", succeeded ? "removed" : "failed to remove", file.getPath(), key.toString());
        }
        return succeeded;
    }

    @Override
    public synchronized void clear() {
        // Deletes only the entries directly inside the directory. listFiles returns null when the
        // directory is missing or unreadable, and that case is treated as nothing to clear.
        File[] files = storageBaseDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File f: files) {
            f.delete();
        }
    }

    @Override
    public Date getModificationDate(Object key) {
        // For a key with no file, lastModified returns 0, so the result is the epoch date, not
        // null.
        return (key == null) ? null : new Date(getCacheFile(key).lastModified());
    }

    @Override
    public InputStream createInputStream(Object key) {
        File file = getCacheFile(key);
        // A missing file gives a null stream, so the shared get skips decoding and returns null.
        if (file.exists()) {
            try {
                return new FileInputStream(getCacheFile(key));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public OutputStream createOutputStream(Object key) {
        FileOutputStream outputStream = null;
        try {
            // Opening the stream creates or truncates the file. On failure null is returned, and
            // StreamingStorage.put still passes it to the handler's write.
            outputStream = new FileOutputStream(getCacheFile(key));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    private void construct(String storageBaseDirectory) {
        this.storageBaseDirectory = new File(globalDiskStorageBaseDirectory, storageBaseDirectory);
        this.storageBaseDirectory.mkdirs();
    }

    public File getCacheFile(Object key) {
        if (!storageBaseDirectory.exists()) {
            storageBaseDirectory.mkdirs();
        }

        // The file name is the hex form of hashCode: a key hashing to 255 is stored as file ff,
        // and one hashing to -1 as ffffffff. Keys with equal hash codes name the same file.
        return new File(storageBaseDirectory, Integer.toHexString(key.hashCode()));
    }
}
