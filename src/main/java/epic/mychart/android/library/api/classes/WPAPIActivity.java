package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.general.DeepLinkManager;

/**
 * Opens a screen of the organization's site by its identifier, through the deep link that names it.
 */
public final class WPAPIActivity {
    private WPAPIActivity() {
    }

    /**
     * @return the screen, or null when the identifier has no deep link or the link opens nothing
     */
    @Nullable
    public static Intent makeIntentForActivity(WPAPIActivityIdentifier activity, Context context) {
        // Other has no deep link, so a null URL is passed here; the documented result for it is
        // null.
        return DeepLinkManager.createIntentForUrl(activity.deepLinkUrl(), context);
    }
}
