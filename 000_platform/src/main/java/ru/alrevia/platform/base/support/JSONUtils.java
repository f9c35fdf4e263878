/*
 * Converts JSON text and Gson trees into plain Java values. getJsonRootObject parses text and
 * keeps only an object root. element2object walks a tree recursively, building key-ordered
 * LinkedHashMaps and ArrayLists, and element2map narrows that result to a map.
 */
package ru.alrevia.platform.base.support;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers over Gson: JSON objects become maps, arrays lists, primitives their Java values.
 */
public class JSONUtils {

    public static final Gson GSON = new Gson();

    /**
     * Null when the text is not a JSON object.
     */
    public static JsonObject getJsonRootObject(String data) {
        // Any exception while parsing is caught, so malformed text gives null, just as an array or
        // number root does.
        try {
            JsonElement element = JsonParser.parseString(data);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> element2map(JsonElement element) {
        Object result = element2object(element);
        // A JSON array, primitive or null gives a new empty map rather than null, so callers can
        // always iterate the result.
        return result instanceof Map ? (Map<String, Object>) result : new LinkedHashMap<>();
    }

    public static Object element2object(JsonElement element) {
        // A missing element and JSON null both become Java null; an object field holding null
        // stays in the map as a key with a null value.
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), element2object(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(element2object(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        // Returns the Number that Gson holds, so callers should convert it with intValue or
        // doubleValue rather than cast it to a particular boxed type.
        if (primitive.isNumber()) return primitive.getAsNumber();
        return primitive.getAsString();
    }

    private JSONUtils() {
    }
}
