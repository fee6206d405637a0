/*
 * Queries and clears the WebView HTML5 application-cache SQLite database, which is kept as
 * ApplicationCache.db in the app's cache directory. Each public method opens its own connection
 * through openDatabase and closes it in a finally block, so no connection is shared between calls.
 * A resource URL is traced through CacheResources and CacheEntries to the cache that holds it, and
 * through Caches to that cache's group. Clearing removes rows from Caches and CacheGroups, either
 * for one URL or for all groups. SQLite errors are printed and swallowed, so callers get false or
 * no effect instead of an exception.
 */
package com.midavel.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.WebStorage;

import com.midavel.android.web.WebView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Serves as the WebView's page-cache check; the interface method only delegates to the static
 * lookup.
 */
public enum Html5_ApplicationCache implements WebView.PageCacheChecker{
    INSTANCE;

    @Override
    public boolean isPageInAppCache(String url, Context context) {
        return isPageCached(url, context);
    }

    /**
     * Returns true when the URL's resource belongs to a cache with at least one entry; a failed
     * open or query gives false. The early return still runs finally, so the read-only connection
     * is closed on every path.
     */
    public static boolean isPageCached(String url, Context context) {
        boolean isCached = false;
        SQLiteDatabase db = null;

        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READONLY);
            isCached = getCacheEntryCount(db, url) > 0;
            return isCached;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return isCached;
    }

    private static int getCacheEntryCount(SQLiteDatabase db, String url) {
        int counted = 0;

        // Counts all entries of every cache that contains a resource with this exact URL, not only
        // the entry for that URL. For example, a URL held in one cache of 12 entries gives 12, and
        // the caller only checks that the count is positive.
        String query =
                "SELECT * FROM CacheEntries WHERE cache IN " +
                "(SELECT cache FROM CacheEntries WHERE resource IN " +
                "(SELECT id FROM CacheResources WHERE url = ?))";
        try {
            Cursor cursor = db.rawQuery(query, new String[] { url });
            counted = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return counted;
    }

    /**
     * Clears in three steps: WebStorage data for all origins, every CacheGroups row, and then the
     * Application Cache folder under app_webview. A failed SQLite or file step is printed, and the
     * next step still runs.
     */
    public static void clearAll(Context context) {
        WebStorage.getInstance().deleteAllData();

        SQLiteDatabase db = null;
        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();
            String query = "DELETE FROM CacheGroups";
            db.execSQL(query);
            // Marked successful only after the DELETE has run. The endTransaction call in finally
            // then commits, or rolls back if execSQL threw.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        try {
            // The parent of the cache directory is the app's data directory, which is where
            // app_webview sits.
            File webviewCacheDir = new File(context.getCacheDir().getParent(), "app_webview");
            File appCacheDir = new File(webviewCacheDir, "Application Cache");
            FileUtils.deleteDirectory(appCacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the cache that holds the URL and then its cache group. Both ids must resolve;
     * otherwise the transaction is never marked successful, endTransaction rolls it back, and
     * nothing changes.
     */
    public static void clearForUrl(String url, Context context) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();

            // If the URL appears in several caches, only the first row returned is used.
            String cacheId = getCacheId(db, url);
            String cacheGroupId = null;
            if (cacheId != null) {
                cacheGroupId = getCacheGroupId(db, cacheId);
            }

            if (cacheId != null && cacheGroupId != null) {
                String query = "DELETE FROM Caches WHERE id = ?";
                db.execSQL(query, new Object[] { cacheId });
                query = "DELETE FROM CacheGroups WHERE id = ?";
                db.execSQL(query, new Object[] { cacheGroupId });

                db.setTransactionSuccessful();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    private static String getCacheId(SQLiteDatabase db, String url) {
        String id = null;

        String innerQuery = "SELECT id FROM CacheResources WHERE url = ?";
        String query = String.format("SELECT cache FROM CacheEntries WHERE resource IN (%s)", innerQuery);
        id = getSingleResultFromQuery(db, query, new String[] { url });

        return id;
    }

    private static String getCacheGroupId(SQLiteDatabase db, String cacheId) {
        String groupId = null;

        String query = "SELECT cacheGroup FROM Caches WHERE id = ?";
        groupId = getSingleResultFromQuery(db, query, new String[] { cacheId });

        return groupId;
    }

    /**
     * Returns column 0 of the first row as a string, or null when there are no rows or the query
     * fails.
     */
    private static String getSingleResultFromQuery(SQLiteDatabase db, String query, String[] params) {
        String result = null;

        try {
            Cursor cursor = db.rawQuery(query, params);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Opens an existing file without a cursor factory. SQLiteDatabase.openDatabase throws
     * SQLiteException when the file cannot be opened, and every caller catches it.
     */
    private static SQLiteDatabase openDatabase(Context context, int mode) {
        File dbPath = new File(context.getCacheDir(), "ApplicationCache.db");
        return SQLiteDatabase.openDatabase(dbPath.toString(), null, mode);
    }
}
