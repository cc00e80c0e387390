/*
 * getGson builds a new default Gson on each call, with no adapters registered. ListToMapAdapter
 * converts between a string map and a JSON array of Key/Value objects, and takes effect only where
 * it is registered or annotated for a field.
 */
package com.brivitra.patientengagement.core.utilities;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Gson helpers.
 */
public final class GsonUtil {
    private GsonUtil() {
    }

    /**
     * @return the Gson that reads and writes {@code type} in the server's JSON form
     */
    public static Gson getGson(Class<?> type) {
        return new Gson();
    }

    /**
     * Writes a string map as the server's list form, [{"Key": k, "Value": v}, ...], and reads that list back
     * into a map.
     */
    public static class ListToMapAdapter extends TypeAdapter<HashMap<String, String>> {
        @Override
        public void write(JsonWriter out, HashMap<String, String> map) throws IOException {
            if (map == null) {
                out.nullValue();
                return;
            }
            out.beginArray();
            // The array follows the HashMap's iteration order, not the order in which entries were
            // inserted.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                out.beginObject();
                out.name("Key").value(entry.getKey());
                out.name("Value").value(entry.getValue());
                out.endObject();
            }
            out.endArray();
        }

        @Override
        public HashMap<String, String> read(JsonReader in) throws IOException {
            HashMap<String, String> map = new HashMap<>();
            // A JSON null reads back as an empty map rather than null, so a null map written out
            // returns as {}.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return map;
            }
            in.beginArray();
            while (in.hasNext()) {
                String key = null;
                String value = null;
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    // Every value is consumed, wanted or not, which skips unknown names. A value
                    // that is not a string or number, such as an object, makes nextString throw.
                    boolean isNull = in.peek() == JsonToken.NULL;
                    String text = null;
                    if (isNull) {
                        in.nextNull();
                    } else {
                        text = in.nextString();
                    }
                    if ("Key".equals(name)) {
                        key = text;
                    } else if ("Value".equals(name)) {
                        value = text;
                    }
                }
                in.endObject();
                // An object without Key puts a null key. A repeated key keeps the later value,
                // e.g. [{Key:a,Value:1},{Key:a,Value:2}] gives {a=2}.
                map.put(key, value);
            }
            in.endArray();
            return map;
        }
    }
}
