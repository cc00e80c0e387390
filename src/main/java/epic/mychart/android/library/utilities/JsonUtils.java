package epic.mychart.android.library.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the app's JSON responses.
 */
public final class JsonUtils {
    private static final Gson gson = new Gson();

    private JsonUtils() {
    }

    /**
     * @return {@code json} read as {@code type}; when the JSON is an object wrapped in the member {@code rootName},
     * that member is read
     */
    public static <T> T parse(String json, String rootName, Class<T> type) {
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject() && ((JsonObject) element).has(rootName)) {
            element = ((JsonObject) element).get(rootName);
        }
        return gson.fromJson(element, type);
    }
}
