/*
 * Turns one collector parameter string into a typed value. raw fetches and trims the text. The
 * first overload handles String, Integer, Boolean and String or int arrays itself and passes other
 * types to the JsonAPI from APIService. The second overload builds a generic type, such as a List
 * of a bean class, for that JsonAPI. Parse failures are logged as warnings and give null, and a
 * missing JsonAPI also gives null, without a warning.
 */
package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.JsonAPI;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a collector parameter. Values are strings: numbers and flags as text, lists as JSON
 * arrays or comma-separated text, beans as JSON. A null map, an absent key or a value that does
 * not parse gives null.
 */
public class ParameterParseUtil {

    @SuppressWarnings("unchecked")
    public static <T> T getParameterValue(Map<String, String> parameters, String key, Class<T> type) {
        // Absent, null and all-blank values are treated alike and give null.
        String value = raw(parameters, key);
        if (value == null) {
            return null;
        }
        try {
            if (type == String.class) {
                // The text comes back trimmed.
                return (T) value;
            }
            if (type == Integer.class) {
                return (T) Integer.valueOf(value);
            }
            if (type == Boolean.class) {
                // Never null here: any text other than true, in any letter case, gives false.
                return (T) Boolean.valueOf(value);
            }
            if (type == String[].class) {
                List<String> items = items(value);
                return (T) items.toArray(new String[0]);
            }
            // One item that is not an integer fails the whole array; [10, 20,30] gives {10, 20,
            // 30}.
            if (type == int[].class) {
                List<String> items = items(value);
                int[] result = new int[items.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = Integer.parseInt(items.get(i));
                }
                return (T) result;
            }
            JsonAPI json = APIService.getJsonApi();
            return json == null ? null : json.parseObject(value, type);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.WARNING, "bad parameter " + key + "=" + value + ": " + e);
            return null;
        }
    }

    /**
     * A List of element beans, or for a Map with a null element type a map whose values are their
     * JSON text.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParameterValue(Map<String, String> parameters, String key, Class<T> container,
                                          Class<?> element) {
        String value = raw(parameters, key);
        JsonAPI json = APIService.getJsonApi();
        if (value == null || json == null) {
            return null;
        }
        try {
            // A Map with no element type goes to parseRawMap; CollectorParametersTest expects its
            // values back as JSON text, nested objects included.
            if (Map.class.isAssignableFrom(container) && element == null) {
                return (T) json.parseRawMap(value);
            }
            // Describes container<element>, e.g. List<Stats>, so the JsonAPI builds each element
            // as that class.
            return (T) json.parseObject(value, new Parameterized(container, new Type[] { element }));
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.WARNING, "bad parameter " + key + "=" + value + ": " + e);
            return null;
        }
    }

    public static Boolean getBoolean(Map<String, String> parameters, String key) {
        return getParameterValue(parameters, key, Boolean.class);
    }

    public static Integer getInteger(Map<String, String> parameters, String key) {
        return getParameterValue(parameters, key, Integer.class);
    }

    /**
     * A null map or key gives null rather than an exception.
     */
    private static String raw(Map<String, String> parameters, String key) {
        if (parameters == null || key == null) {
            return null;
        }
        String value = parameters.get(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * ["a","b"] or [1,2] or a,b
     */
    private static List<String> items(String value) {
        String text = value;
        // Brackets are removed only as a pair, and quotes around an item likewise. Empty items are
        // dropped, so [] gives no items and a,,b gives a and b.
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        List<String> result = new ArrayList<String>();
        for (String item : text.split(",")) {
            String s = item.trim();
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length() - 1);
            }
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Minimal ParameterizedType for a top-level generic class, which is why it has no owner type.
     */
    private static final class Parameterized implements ParameterizedType {
        private final Class<?> raw;
        private final Type[] args;

        Parameterized(Class<?> raw, Type[] args) {
            this.raw = raw;
            this.args = args;
        }

        @Override
        public Type[] getActualTypeArguments() {
            // Cloned so that a caller changing the returned array cannot alter this type.
            return args.clone();
        }

        @Override
        public Type getRawType() {
            return raw;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
