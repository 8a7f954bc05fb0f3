/*
 * Writes each line to logcat and, once attach has handed it a Storage, also into a ring of 500
 * entries in the diag table; log is synchronized so two threads can't read and bump the counter at
 * once.
 */
package ch.velbevo.app;

import android.util.Log;

import ch.velbevo.core.Storage;

// Diagnostics: logcat, and the last lines kept in the storage.
final class Diag {

    private static final String TABLE = "diag";
    private static final int KEEP = 500;

    private static volatile Storage db;

    private Diag() { }

    static void attach(Storage storage) { db = storage; }

    static synchronized void log(String line) {
        Log.i("velbevo", line);
        Storage s = db;
        if (s == null) return;
        long next = s.getLong(TABLE, "next", 0);
        // The counter keeps growing while the key wraps: with next at 502 the entry goes under key
        // 2, replacing the one written at next 2.
        s.putString(TABLE, Long.toString(next % KEEP), System.currentTimeMillis() + " " + line);
        s.putLong(TABLE, "next", next + 1);
    }

    // A short form of a uuid for logs.
    static String id(String uuid) {
        // A null uuid logs as "-"; a uuid shorter than 8 characters is kept whole.
        return uuid == null ? "-" : uuid.substring(0, Math.min(8, uuid.length()));
    }

    static String error(Throwable e) {
        return e == null ? "-" : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
