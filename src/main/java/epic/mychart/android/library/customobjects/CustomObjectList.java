package epic.mychart.android.library.customobjects;

import java.util.ArrayList;

/**
 * The objects a list web service answers with, in the server's order.
 */
public class CustomObjectList<T> extends ArrayList<T> {
}
