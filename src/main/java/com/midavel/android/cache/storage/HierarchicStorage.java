/*
 * Chains several storages into one ordered lookup, with the first level tried first. A read walks
 * the levels until one returns an object, then writes that object into every earlier level that
 * missed, so later reads stop sooner. Writes, removals and clearing go to every level, and the
 * modification date is the latest date any level reports. All public methods except addStorage and
 * removeStorage are synchronized on this object.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.Utils;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/** Класс, реализующий многоуровневое хранение */
public class HierarchicStorage extends AbstractStorage {
    /** Массив хранилищ, в котором ищется объект */
    private AbstractStorage[] underlyingStorages = new AbstractStorage[0];

    /** Привязка классов к объектам, реализующим потоковый ввод-вывод */
    private StreamingStorage.IoMapping ioMapping = null;

    public HierarchicStorage() {
        construct(null, null);
    }

    public HierarchicStorage(AbstractStorage[] underlyingStorages, StreamingStorage.IoMapping ioMapping) {
        construct(underlyingStorages, ioMapping);
    }

    /** Добавить хранилище к существующему списку */
    public void addStorage(AbstractStorage storage) {
        // When a mapping is set, each stream-based level gets its handlers merged in, so a level
        // built without a mapping can still read and write.
        underlyingStorages = ArrayUtils.add(underlyingStorages, storage);
        if (ioMapping != null && storage instanceof StreamingStorage) {
            ((StreamingStorage) storage).registerStreamIoMapping(ioMapping);
        }
    }

    /** Убрать хранилище из списка */
    public void removeStorage(AbstractStorage storage) {
        // Removes only the first occurrence. Handlers already merged into that level's table stay
        // there.
        underlyingStorages = ArrayUtils.removeElement(underlyingStorages, storage);
    }

    @Override
    public synchronized <T> T get(Object key, Class<T> expectedObjectClass) {
        Object object = null;

        // Levels that returned null are remembered in order so a later hit can be copied into
        // them. With memory, disk and HTTP, if memory and disk both miss, the HTTP result is put
        // into both before it is returned.
        AbstractStorage[] storagesWithoutObject = new AbstractStorage[0];
        for (AbstractStorage storage: underlyingStorages) {
            object = storage.get(key, expectedObjectClass);
            if (object == null) {
                storagesWithoutObject = ArrayUtils.add(storagesWithoutObject, storage);
            } else {
                for (AbstractStorage missingObjectStorage: storagesWithoutObject) {
                    missingObjectStorage.put(key, object);
                }
                break;
            }
        }

        logger.log("got '%s' object for key '%s'", Utils.className(object), key.toString());

        // Each level was asked for expectedObjectClass. The result is null when every level misses
        // or the list is empty.
        return (T) object;
    }

    @Override
    public synchronized boolean put(Object key, Object object) {
        boolean succeeded = false;

        if (key != null && object != null) {
            for (AbstractStorage storage: underlyingStorages) {
                // Every level is tried even after one succeeds, and the result is true if at least
                // one level accepted the object. For example, memory true, disk false and HTTP
                // false gives true.
                if (storage.put(key, object) || succeeded) {
                    succeeded = true;
                }
            }
            logger.log("%sput '%s' object for key '%s'", succeeded ? "" : "failed to ", Utils.className(object), key.toString());
        }

        return succeeded;
    }

    @Override
    public synchronized boolean remove(Object key) {
        boolean succeeded = false;
        for (AbstractStorage storage: underlyingStorages) {
            if (storage.remove(key) || succeeded) {
                succeeded = true;
            }
        }
        logger.log("%s objects for key '%s'", succeeded ? "removed" : "failed to remove", key.toString());
        return succeeded;
    }

    @Override
    public synchronized void clear() {
        for (AbstractStorage storage: underlyingStorages) {
            storage.clear();
        }
    }

    @Override
    public synchronized Date getModificationDate(Object key) {
        Date date = null;
        for (AbstractStorage storage: underlyingStorages) {
            Date storageDate = storage.getModificationDate(key);
            // A level with no date replaces the result only while the result is still null, so it
            // never hides a date found earlier. The epoch date DiskStorage gives for a missing
            // file loses to any later real date.
            if (date == null || (storageDate != null && storageDate.after(date))) {
                date = storageDate;
            }
        }
        return date;
    }

    private void construct(AbstractStorage[] underlyingStorages, StreamingStorage.IoMapping ioMapping) {
        // The mapping is set before the levels are added so that addStorage can merge it into each
        // stream-based level.
        this.ioMapping = ioMapping;
        if (underlyingStorages != null) {
            for (AbstractStorage storage: underlyingStorages) {
                addStorage(storage);
            }
        }
    }
}
