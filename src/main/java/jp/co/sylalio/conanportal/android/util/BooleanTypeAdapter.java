/*
 * Gson serializer and deserializer that store booleans as the numbers 0 and 1, offered as a single
 * shared INSTANCE.
 */
package jp.co.sylalio.conanportal.android.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

// Maps JSON integers 0/1 to Boolean values and back.
public final class BooleanTypeAdapter implements JsonDeserializer, JsonSerializer {
    public static final BooleanTypeAdapter INSTANCE;

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Example: JSON 1 gives true, 0 gives false, and 2 or -1 gives null rather than an error,
        // so callers must allow a null Boolean.
        int value = json.getAsInt();
        switch (value) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return null;
        }
    }

    public JsonElement serializeBoolean(boolean src, Type typeOfSource, JsonSerializationContext context) {
        // true is written as the number 1 and false as 0.
        return (JsonElement)(new JsonPrimitive((Number)(src ? 1 : 0)));
    }

    /**
     * The private constructor leaves INSTANCE, created in the static block, as the only instance.
     */
    private BooleanTypeAdapter() {
    }

    static {
        BooleanTypeAdapter adapter = new BooleanTypeAdapter();
        INSTANCE = adapter;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSource, JsonSerializationContext context) {
        return serializeBoolean((Boolean) (src), typeOfSource, context);
    }
}
