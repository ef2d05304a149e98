package com.rendarel.apm.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendarel.apm.bootstrap.api.JsonAPI;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JsonAPI through Gson.
 */
public class GsonJsonApi implements JsonAPI {

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Override
    public <T> T parseObject(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    @Override
    public <T> T parseObject(String json, Type type) {
        return gson.fromJson(json, type);
    }

    @Override
    public String toJSONString(Object value) {
        return gson.toJson(value);
    }

    @Override
    public Map<String, String> parseRawMap(String json) {
        // Text whose top level is not a JSON object, such as an array, makes getAsJsonObject throw
        // an IllegalStateException.
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            JsonElement v = e.getValue();
            // Strings lose their quotes, JSON null becomes a Java null and any other value keeps
            // its JSON text, in member order: {"a":"x","b":1,"c":[2]} gives a=x, b=1, c=[2].
            result.put(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString()
                    : v.isJsonNull() ? null : v.toString());
        }
        return result;
    }
}
