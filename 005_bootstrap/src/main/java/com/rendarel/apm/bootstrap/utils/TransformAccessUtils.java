/*
 * Stores and reads key-value pairs in the single attribute slot of an object implementing
 * TransformAccess, turning that slot into a ConcurrentHashMap on the first save. Objects of other
 * types, and null keys, are ignored.
 */
package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.TransformAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a map in an instance's attribute slot, created on the first save.
 */
public class TransformAccessUtils {

    public static void saveToLopsAttributeMap(Object target, String key, Object value) {
        if (!(target instanceof TransformAccess) || key == null) {
            return;
        }
        TransformAccess access = (TransformAccess) target;
        // Locks the target so two first saves cannot each install a map and lose one entry.
        synchronized (target) {
            Object attr = access.getLopsAttribute();
            Map<String, Object> map;
            // A slot holding anything other than a Map, such as a plain string, is replaced by a
            // new map.
            if (attr instanceof Map) {
                map = (Map<String, Object>) attr;
            } else {
                map = new ConcurrentHashMap<String, Object>();
                access.setLopsAttribute(map);
            }
            // A null value removes the key, since ConcurrentHashMap rejects null values.
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }

    public static Object getFromLopsAttributeMap(Object target, String key) {
        if (!(target instanceof TransformAccess) || key == null) {
            return null;
        }
        // Reads without the lock and gives null while the slot holds no map.
        Object attr = ((TransformAccess) target).getLopsAttribute();
        if (attr instanceof Map) {
            return ((Map<?, ?>) attr).get(key);
        }
        return null;
    }
}
