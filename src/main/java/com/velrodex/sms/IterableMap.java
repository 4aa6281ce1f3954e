package com.velrodex.sms;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Linked map of entries in insertion order, the base MapCache extends (the shape of
 * android.arch.core.internal.SafeIterableMap, whose Entry is package-private there). Lookup is a
 * walk of the list; MapCache adds a hash index over it.
 */
public class IterableMap<K, V> {
    private Entry<K, V> start;
    private Entry<K, V> end;

    protected Entry<K, V> findEntry(K k) {
        Entry<K, V> current = start;
        while (current != null) {
            if (current.key.equals(k)) {
                break;
            }
            current = current.next;
        }
        return current;
    }

    /** Appends a new entry at the end and returns it. */
    protected Entry<K, V> putEntry(@NonNull K key, @NonNull V v) {
        Entry<K, V> newEntry = new Entry<>(key, v);
        if (end == null) {
            start = newEntry;
            end = start;
            return newEntry;
        }
        end.next = newEntry;
        newEntry.previous = end;
        end = newEntry;
        return newEntry;
    }

    /** Returns the value already stored under key, or null after adding it. */
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Entry<K, V> entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        putEntry(key, v);
        return null;
    }

    /** Unlinks the key's entry and returns its value, or null when the key is absent. */
    public V remove(@NonNull K key) {
        Entry<K, V> toRemove = findEntry(key);
        if (toRemove == null) {
            return null;
        }
        if (toRemove.previous != null) {
            toRemove.previous.next = toRemove.next;
        } else {
            start = toRemove.next;
        }
        if (toRemove.next != null) {
            toRemove.next.previous = toRemove.previous;
        } else {
            end = toRemove.previous;
        }
        toRemove.next = null;
        toRemove.previous = null;
        return toRemove.value;
    }

    public static class Entry<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Entry<K, V> next;
        Entry<K, V> previous;

        Entry(@NonNull K key, @NonNull V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
    }
}
