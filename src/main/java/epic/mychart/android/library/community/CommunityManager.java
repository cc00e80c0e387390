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
    private static final CommunityManager instance = new CommunityManager();

    @Nullable
    private String userName;

    private CommunityManager() {
    }

    public static CommunityManager getInstance() {
        return instance;
    }

    /** The name the user goes by at the linked organizations. */
    @Nullable
    public String getUserName() {
        return userName;
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
    }

    /**
     * Drops the home feed, which holds the linked accounts, so that it loads them again.
     */
    public static void refresh(Context context) {
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePage != null) {
            homePage.clearFeed(context);
        }
    }
}
