package epic.mychart.android.library.community;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

/**
 * The user's community: the accounts at other organizations linked to this one, as the home feed shows them.
 */
public final class CommunityManager {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final CommunityManager instance = new CommunityManager();

    private CommunityManager() {
    }

    public static CommunityManager getInstance() {
        return instance;
    }

    /** The name the user goes by at the linked organizations; no screen of the app shows it, so it is not kept. */
    public void setUserName(@Nullable String userName) {
    }

    /**
     * Drops the home feed, which holds the linked accounts, so that it loads them again.
     */
    public static void refresh(Context context) {
        // The home page component may not be registered; then there is no feed to drop and nothing
        // happens.
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePage != null) {
            homePage.clearFeed(context);
        }
    }
}
