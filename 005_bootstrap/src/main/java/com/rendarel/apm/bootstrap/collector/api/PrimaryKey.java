/*
 * An immutable tuple of key strings used as a map key; equality and hash follow the array
 * contents, so keys built from equal strings in the same order find the same value, and null parts
 * are allowed.
 */
package com.rendarel.apm.bootstrap.collector.api;

import java.util.Arrays;

/**
 * The key columns of an aggregated value, compared by value.
 */
public class PrimaryKey {

    private final String[] keys;

    public PrimaryKey(String... keys) {
        // A null array becomes an empty key; the array is copied so that later changes to the
        // caller's array cannot alter the hash of a key already stored in a map.
        this.keys = keys == null ? new String[0] : keys.clone();
    }

    public String get(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PrimaryKey && Arrays.equals(keys, ((PrimaryKey) o).keys));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
