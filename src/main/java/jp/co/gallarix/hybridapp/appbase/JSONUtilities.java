/*
 * Reads page arguments by key with a type check and wraps the result in Value, so callers choose
 * whether absence is an error (get) or allowed (orNull); the boolean and numeric readers
 * substitute a default instead. A present value of the wrong type throws JSONException, while a
 * missing key or JSON null reads as empty. toJSONString turns results back into JSON text.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of the arguments a page passes, and the JSON text of the values passed back.
 */
public final class JSONUtilities {

    /**
     * ISO 8601 with milliseconds and offset, e.g. 2024-05-01T09:30:00.000+09:00.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);

    private JSONUtilities() {
    }

    /**
     * A read value, or none when the key is absent or JSON null.
     */
    public static final class Value<T> {

        private final T value;

        Value(T value) {
            this.value = value;
        }

        public T get() {
            // Throws NoSuchElementException, which callers can catch alongside JSONException to
            // report a missing argument.
            if (value == null) {
                throw new NoSuchElementException("No value present");
            }
            return value;
        }

        public T orNull() {
            return value;
        }
    }

    public static Value<String> getString(String key, JSONObject object) throws JSONException {
        return new Value<>(read(object, key, String.class));
    }

    public static Value<Integer> getInt(String key, JSONObject object) throws JSONException {
        // Only an Integer instance passes, so a number org.json holds as a Long or Double, such as
        // 3.5, is rejected as the wrong type.
        return new Value<>(read(object, key, Integer.class));
    }

    public static Value<JSONObject> getObject(String key, JSONObject object) throws JSONException {
        return new Value<>(read(object, key, JSONObject.class));
    }

    public static Value<Boolean> getBoolean(JSONObject object, String key, boolean defaultValue) throws JSONException {
        Boolean value = read(object, key, Boolean.class);
        return new Value<>(value != null ? value : defaultValue);
    }

    public static Value<Long> getLong(JSONObject object, String key, long defaultValue) throws JSONException {
        // Accepts any Number, so 3, 3.7 and a large integer all pass; longValue truncates 3.7 to
        // 3.
        Number value = read(object, key, Number.class);
        return new Value<>(value != null ? value.longValue() : defaultValue);
    }

    public static Value<Double> getDouble(JSONObject object, String key, double defaultValue) throws JSONException {
        Number value = read(object, key, Number.class);
        return new Value<>(value != null ? value.doubleValue() : defaultValue);
    }

    private static <T> T read(JSONObject object, String key, Class<T> type) throws JSONException {
        Object value = object.opt(key);
        // opt gives null for an absent key and JSONObject.NULL for an explicit null; both count as
        // no value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new JSONException("Value at " + key + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    /**
     * JSON text of a map, list, array, string, number, boolean or null, nested as deep as needed.
     */
    public static String toJSONString(Object value) {
        // Strings are quoted here because JSONObject.wrap returns a String unchanged, and its
        // toString would give bare text; for example, ab"c becomes "ab\"c".
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        Object wrapped = JSONObject.wrap(value);
        // wrap returns null for a value it cannot convert, and that is written as null.
        return wrapped != null ? wrapped.toString() : "null";
    }
}
