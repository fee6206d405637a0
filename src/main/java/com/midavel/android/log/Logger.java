package com.midavel.android.log;

import android.os.Environment;
import android.util.Log;

import com.midavel.android.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes tagged messages to the Android log and, once a file name is set, appends them to that
 * file in the app's folder on external storage.
 */
public class Logger {

    public enum Level {
        /**
         * Each level carries the android.util.Log priority used by Log.println.
         */
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    public static final Level DEFAULT_LEVEL = Level.INFO;

    private final String tag;
    private File file = null;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void setFileName(String fileName) {
        // The folder is named after the app package. This only builds the path; nothing touches
        // storage until a message is written.
        File folder = new File(Environment.getExternalStorageDirectory(), R.class.getPackage().getName());
        file = new File(folder, fileName);
    }

    public void log(String format, Object... args) {
        log(DEFAULT_LEVEL, format, args);
    }

    public void log(Level level, String format, Object... args) {
        // Without arguments the text is taken as it is, so a lone '%' in it is harmless.
        String message = args.length == 0 ? format : String.format(format, args);
        Log.println(level.priority, tag, message);
        // File writing happens on the caller's thread. It is serialized per Logger instance.
        if (file != null)
            appendToFile(level, message);
    }

    private synchronized void appendToFile(Level level, String message) {
        try {
            // The folder is created on every write, so it is recreated if it was deleted between
            // writes.
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, true);
            try {
                // %tF and %<tT both take the same timestamp, giving the date and then the time.
                // Each line reads "date time LEVEL/tag: message".
                writer.write(String.format("%tF %<tT %s/%s: %s%n", System.currentTimeMillis(), level, tag, message));
            } finally {
                // The writer is closed in finally, so a failed write still releases the file.
                writer.close();
            }
        } catch (IOException e) {
            // A write failure goes only to the Android log, never back to the caller.
            Log.w(tag, "cannot write log file " + file + ": " + e);
        }
    }
}
