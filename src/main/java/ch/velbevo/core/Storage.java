/*
 * Defines a byte store addressed by table and key, with `list` returning a whole table. Default
 * methods layer UTF-8 strings and decimal-text longs on top of `get` and `put`.
 */
package ch.velbevo.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A small table/key/value byte store, with string and long helpers.
 */
public interface Storage {
    byte[] get(String table, String key);

    void put(String table, String key, byte[] value);

    void delete(String table, String key);

    Map<String, byte[]> list(String table);

    void wipe();

    default String getString(String table, String key) {
        byte[] value = get(table, key);
        // A missing key gives null rather than an empty string.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    default void putString(String table, String key, String value) {
        put(table, key, value.getBytes(StandardCharsets.UTF_8));
    }

    default long getLong(String table, String key, long otherwise) {
        String value = getString(table, key);
        // A stored "42" gives 42 and a missing key gives `otherwise`; non-numeric text throws
        // `NumberFormatException`.
        return value == null ? otherwise : Long.parseLong(value);
    }

    default void putLong(String table, String key, long value) {
        putString(table, key, Long.toString(value));
    }
}
