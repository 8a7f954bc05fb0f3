/*
 * Keeps a Storage's tables as nested maps in memory, with every method synchronized on the
 * instance. list returns a copy, so a caller can change the returned map without changing the
 * store.
 */
package ch.velbevo.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** A Storage in memory, for a member's second device in tests. */
public final class MemoryStorage implements Storage {
    private final Map<String, Map<String, byte[]>> tables = new TreeMap<>();

    @Override public synchronized byte[] get(String table, String key) { return list(table).get(key); }
    /**
     * A table is created on its first put, and its keys keep insertion order.
     */
    @Override public synchronized void put(String table, String key, byte[] value) { tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(key, value); }
    /**
     * Deleting from an unknown table does nothing and creates no table.
     */
    @Override public synchronized void delete(String table, String key) { tables.getOrDefault(table, new TreeMap<>()).remove(key); }
    @Override public synchronized Map<String, byte[]> list(String table) { return new LinkedHashMap<>(tables.getOrDefault(table, Map.of())); }
    @Override public synchronized void wipe() { tables.clear(); }
}
