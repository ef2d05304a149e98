package com.rendarel.apm.bootstrap.api;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON reading and writing; the implementation lives in the agent core.
 */
public interface JsonAPI {

    <T> T parseObject(String json, Class<T> type);

    <T> T parseObject(String json, Type type);

    String toJSONString(Object value);

    /**
     * A JSON object's members with each value as its JSON text (strings unquoted).
     */
    Map<String, String> parseRawMap(String json);
}
