package epic.mychart.android.library.utilities;

import android.util.Xml;

import androidx.annotation.Nullable;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the XML the organization's web services answer with. An element is read into an object field by
 * field: each child element fills the field of the same name (case ignored), nested elements fill nested
 * objects, repeated ones lists.
 */
public final class XmlParserUtil {
    /**
     * Field names are lower-cased to match the lower-cased element names from readElement. A field
     * "FirstName" is filled from <firstName> or <FIRSTNAME>.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy((FieldNamingStrategy) field -> field.getName().toLowerCase(Locale.ROOT))
            .create();

    private XmlParserUtil() {
    }

    /**
     * @return a namespace-aware parser positioned at the start of {@code xml}
     */
    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives the local name, so "a:Name" and "Name" both
        // count as "Name".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * @return the first element named {@code rootTag} in {@code xml} read as a {@code type}, or null when the
     * XML holds no such element or does not parse
     */
    @Nullable
    public static <T> T parseObject(String xml, String rootTag, Class<T> type) {
        List<T> list = parseList(xml, rootTag, type);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return every element named {@code elementTag} in {@code xml}, each read as a {@code type}, in document
     * order; empty when the XML does not parse
     */
    public static <T> List<T> parseList(String xml, String elementTag, Class<T> type) {
        List<T> list = new ArrayList<>();
        try {
            XmlPullParser parser = createParser(xml);
            // readElement consumes a matched element's whole subtree. Elements of the same tag
            // nested inside a match are therefore not listed on their own.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The tag match is case-sensitive, unlike the field match.
                if (event == XmlPullParser.START_TAG && parser.getName().equals(elementTag)) {
                    list.add(GSON.fromJson(readElement(parser), type));
                }
            }
        } catch (XmlPullParserException | IOException | JsonSyntaxException e) {
            // A single bad element empties the whole result; a partial list is never returned.
            list.clear();
        }
        return list;
    }

    /** Reads the element the parser is at, up to its end tag. */
    private static JsonElement readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        JsonObject object = new JsonObject();
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        // Nested end tags are consumed by the recursive calls, so the first END_TAG seen here is
        // this element's own.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                // A repeated child turns into an array. For example, <a>1</a><a>2</a> gives "a":
                // ["1", "2"], while a single <a> stays a plain value.
                String name = parser.getName().toLowerCase(Locale.ROOT);
                JsonElement child = readElement(parser);
                JsonElement existing = object.get(name);
                if (existing == null) {
                    object.add(name, child);
                } else if (existing.isJsonArray()) {
                    existing.getAsJsonArray().add(child);
                } else {
                    JsonArray array = new JsonArray();
                    array.add(existing);
                    array.add(child);
                    object.add(name, array);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // An element with children loses its loose text. A leaf gives its trimmed text, and an
        // empty element gives "".
        return hasChildren ? object : new JsonPrimitive(text.toString().trim());
    }
}
