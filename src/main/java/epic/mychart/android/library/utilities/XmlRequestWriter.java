package epic.mychart.android.library.utilities;

import android.util.Xml;

import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the XML body of a {@link CustomAsyncTask} call; its elements are in the namespace of the call's
 * service version. {@link #toString()} gives the XML written.
 */
public class XmlRequestWriter {
    private final StringWriter writer = new StringWriter();
    private final XmlSerializer serializer = Xml.newSerializer();
    private final String namespace;

    /**
     * Calls go in order: startDocument, then tags, then endDocument, then toString.
     */
    public XmlRequestWriter(CustomAsyncTask.Namespace namespace) throws IOException {
        this.namespace = namespace.getUri();
        serializer.setOutput(writer);
    }

    public void startDocument() throws IOException {
        serializer.startDocument("UTF-8", null);
        // Binding the empty prefix makes the call's namespace the default, so its elements are
        // written without a prefix.
        serializer.setPrefix("", namespace);
    }

    public void startTag(String name) throws IOException {
        serializer.startTag(namespace, name);
    }

    public void endTag(String name) throws IOException {
        serializer.endTag(namespace, name);
    }

    /**
     * Writes {@code <name>value</name>}; a null value gives an empty element.
     */
    public void writeElement(String name, @Nullable String value) throws IOException {
        writeNamespacedElement(name, value, namespace, false);
    }

    /**
     * Writes {@code <name>value</name>} in the namespace {@code elementNamespace}.
     *
     * @param asDefaultNamespace true to make it the element's default namespace, false to give it a prefix
     */
    public void writeNamespacedElement(String name, @Nullable String value, String elementNamespace, boolean asDefaultNamespace) throws IOException {
        // The binding applies to the next start tag only, so each element in another namespace
        // declares it again.
        if (!elementNamespace.equals(namespace)) {
            serializer.setPrefix(asDefaultNamespace ? "" : "a", elementNamespace);
        }
        serializer.startTag(elementNamespace, name);
        if (value != null) {
            // The serializer escapes markup characters in the value.
            serializer.text(value);
        }
        serializer.endTag(elementNamespace, name);
    }

    public void endDocument() throws IOException {
        // Closes any open tags and flushes. Output read before this may be incomplete.
        serializer.endDocument();
    }

    @Override
    public String toString() {
        return writer.toString();
    }
}
