package epic.mychart.android.library.prelogin;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The ids of the organizations saved on this device: the "^"-separated list kept under
 * {@code Preference_Webservers} in the {@code _sys} preferences.
 */
public final class OrganizationIds {
    private OrganizationIds() {
    }

    public static Collection<String> getAll() {
        String saved = MyChartManager.applicationContext.getSharedPreferences("_sys", Context.MODE_PRIVATE)
                .getString("Preference_Webservers", "");
        List<String> ids = new ArrayList<>();
        for (String id : saved.split("\\^")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }
}
