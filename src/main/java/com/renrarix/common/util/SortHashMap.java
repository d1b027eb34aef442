/*
 * Keeps a HashMap whose keys also sit in a list, so that keySet, values and entrySet iterate in
 * list order and entries can be read or placed by position. The mutating methods update the hash
 * map and the key list together. put appends only new keys and remove drops the key from both.
 * put(int, ...), moveUp, moveDown and moveTo reposition a key in the list without changing its
 * value. The ordered views are fresh collections built from the list on each call.
 */
package com.renrarix.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class SortHashMap extends HashMap {
    /**
     * Keys in iteration order; position i here is what get(int) and the views use, and each map
     * key is meant to appear once.
     */
    private List sort = null;

    public SortHashMap() {
        super();
        sort = new ArrayList();
    }

    public SortHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        sort = new ArrayList(initialCapacity);
    }

    public SortHashMap(int initialCapacity) {
        super(initialCapacity);
        sort = new ArrayList(initialCapacity);
    }

    @SuppressWarnings("unchecked")
    public SortHashMap(java.util.Map m) {
        super(m);
        sort = new ArrayList(m.size());
        // A copied map's order follows its keySet iteration, which for a plain HashMap is hash
        // order.
        this.sort.addAll(m.keySet());
    }

    public void clear() {
        super.clear();
        this.sort.clear();
    }

    public Set entrySet() {
        Iterator i = super.entrySet().iterator();
        // Indexes the HashMap's entries by key so the loop below can pick them out in list order
        // with one lookup per key.
        Map entriesByKey = new HashMap(this.size());

        while (i.hasNext()) {
            Entry entry = (Entry) i.next();

            entriesByKey.put(entry.getKey(), entry);
        }

        // LinkedHashSet keeps add order: with keys a, b, c in the list, iteration yields their
        // entries in that order whatever the hash layout.
        Set s = new LinkedHashSet(this.size());

        for (int j = 0; j < this.sort.size(); ++j) {
            s.add(entriesByKey.get(this.sort.get(j)));
        }

        return s;
    }

    @SuppressWarnings("unchecked")
    public Object get(Object key) {
        return super.get(key);
    }

    /**
     * Index 0 is the oldest remaining key unless reordered; an index outside 0..size-1 throws from
     * the list. A literal int argument resolves to this overload, not get(Object).
     */
    public Object get(int index) {
        return super.get(this.sort.get(index));
    }

    public Set keySet() {
        Set s = new LinkedHashSet(this.size());

        s.addAll(this.sort);
        return s;
    }

    public Object put(Object key, Object value) {
        // Only new keys are appended, so putting an existing key again keeps its place.
        if (!super.containsKey(key)) {
            this.sort.add(key);
        }

        return super.put(key, value);
    }

    public Object remove(Object key) {
        // Guarded so a missing key leaves the list untouched; List.remove(Object) drops the key's
        // entry.
        if (super.containsKey(key)) {
            this.sort.remove(key);
        }

        return super.remove(key);
    }

    /**
     * Index may equal size, meaning append; an existing key is moved there, and a new one is
     * inserted before the key that held that index.
     */
    public Object put(int index, Object key, Object value) {
        if (index < 0) {
            throw new RuntimeException("unlawfully index: " + index + ". A range of index is 0 -- " + super.size());
        } else if (index > super.size()) {
            throw new RuntimeException("unlawfully index: " + index + ". A range of index is 0 -- " + super.size());
        } else {
            if (super.containsKey(key)) {
                this.sort.remove(key);
                // the list is one shorter now, so an index equal to the old size appends
                this.sort.add(Math.min(index, this.sort.size()), key);
            } else {
                this.sort.add(index, key);
            }

            return super.put(key, value);
        }
    }

    public Object moveUp(Object key) {
        if (!super.containsKey(key)) {
            throw new RuntimeException("key[" + key + "] is not Exist!");
        } else {
            int i;
            // Linear scan for the key's position; since the map holds the key, the loop stops at
            // it.
            for (i = 0; i < super.size() && !this.sort.get(i).equals(key); ++i) {
                ;
            }

            // For the first key this is -1, so moveTo throws rather than wrapping around.
            return this.moveTo(key, i - 1);
        }
    }

    public Object moveDown(Object key) {
        if (!super.containsKey(key)) {
            throw new RuntimeException("key[" + key + "] is not Exist!");
        } else {
            int i;
            for (i = 0; i < super.size() && !this.sort.get(i).equals(key); ++i) {
                ;
            }

            // For the last key this is size, which moveTo rejects.
            return this.moveTo(key, i + 1);
        }
    }

    /**
     * Valid range is 0..size-1 because the key already counts; with keys a, b, c, moveTo(a, 2)
     * gives b, c, a and returns a's value.
     */
    public Object moveTo(Object key, int index) {
        if (index < 0) {
            throw new RuntimeException("unlawfully index: " + index + ". A range of index is 0 -- " + (super.size() - 1));
        } else if (index > super.size() - 1) {
            throw new RuntimeException("unlawfully index: " + index + ". A range of index is 0 -- " + (super.size() - 1));
        } else if (super.containsKey(key)) {
            // After removal the list is one shorter, so index size-1 appends at the end.
            this.sort.remove(key);
            this.sort.add(index, key);
            return super.get(key);
        } else {
            throw new RuntimeException("key[" + key + "] is not Exist!");
        }
    }

    public Collection values() {
        // Values in list order in a new list, so edits to it do not reach the map.
        ArrayList values = new ArrayList(this.size());

        for (int i = 0; i < this.sort.size(); ++i) {
            values.add(this.get(this.sort.get(i)));
        }

        return values;
    }

    @SuppressWarnings("unchecked")
    public void putAll(Map t) {
        Iterator i = t.keySet().iterator();

        while (i.hasNext()) {
            Object key = i.next();

            // Going through put appends new keys in t's iteration order.
            this.put(key, t.get(key));
        }

        super.putAll(t);
    }

    /**
     * A copy with a key list of its own, so that changing one map leaves the other's order as it is.
     */
    public Object clone() {
        SortHashMap map = (SortHashMap) super.clone();
        map.sort = new ArrayList(this.sort);
        return map;
    }

    /**
     * HashMap's own putIfAbsent, compute and merge methods and remove(key, value) add and remove
     * keys without put or remove; the overrides below bring the key list in line afterwards.
     */
    private Object sortKey(Object key, Object result) {
        // With keys a, b, c, putIfAbsent of a new key d finds it present but unlisted and appends
        // it, giving a, b, c, d; compute returning null for b leaves b absent, so it is dropped,
        // giving a, c, d.
        if (!super.containsKey(key)) {
            this.sort.remove(key);
        } else if (!this.sort.contains(key)) {
            this.sort.add(key);
        }
        return result;
    }

    public Object putIfAbsent(Object key, Object value) {
        return sortKey(key, super.putIfAbsent(key, value));
    }

    public boolean remove(Object key, Object value) {
        // The boolean from super.remove is boxed into the Object parameter and unboxed here.
        return (Boolean) sortKey(key, super.remove(key, value));
    }

    public Object computeIfAbsent(Object key, Function mappingFunction) {
        return sortKey(key, super.computeIfAbsent(key, mappingFunction));
    }

    public Object computeIfPresent(Object key, BiFunction remappingFunction) {
        return sortKey(key, super.computeIfPresent(key, remappingFunction));
    }

    public Object compute(Object key, BiFunction remappingFunction) {
        return sortKey(key, super.compute(key, remappingFunction));
    }

    public Object merge(Object key, Object value, BiFunction remappingFunction) {
        return sortKey(key, super.merge(key, value, remappingFunction));
    }
}
