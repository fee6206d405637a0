package com.midavel.android.cache.storage;

import com.midavel.android.log.Logger;

import java.util.Date;

/** Базовый класс для любых хранилищ */
public abstract class AbstractStorage {
    /** Логгер */
    protected static final Logger logger = new Logger("Storage");

    /** Найти и вернуть объект по ключу */
    public abstract <T> T get(Object key, Class<T> expectedObjectClass);

    /** Положить объект */
    public abstract boolean put(Object key, Object object);

    /** Удалить объект */
    public abstract boolean remove(Object key);

    /** Удалить все объекты хранилища */
    public abstract void clear();

    /** Узнать время последнего изменения значения для ключа */
    public Date getModificationDate(Object key) {
        // Default for storages that keep no times. Callers must accept null.
        return null;
    }
}
