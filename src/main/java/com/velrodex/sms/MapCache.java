/*
 * Keeps a HashMap from each key to its entry beside the base class's entries, so findEntry and
 * contains answer by hash lookup. remove updates both structures.
 */
package com.velrodex.sms;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MapCache<K,V> extends IterableMap<K, V> {
    private HashMap<K, IterableMap.Entry<K, V>> map = new HashMap<>();

    @Override
    protected IterableMap.Entry<K, V> findEntry(K k) {
        return map.get(k);
    }

    @Override
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        // An existing key keeps its value, which is returned; otherwise the new entry is added,
        // indexed and null is returned.
        IterableMap.Entry<K, V> entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        map.put(key, putEntry(key, v));
        return null;
    }

    @Override
    public V remove(@NonNull K key) {
        V v=super.remove(key);
        map.remove(key);
        return v;
    }
    public boolean contains(K key){
       return map.containsKey(key);
    }
    public Map.Entry<K, V> getEntry(K key) {
        if(contains(key))
            return map.get(key).previous;
        return null;
    }
}
