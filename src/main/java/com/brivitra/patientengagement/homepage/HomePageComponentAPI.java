/*
 * Serves as the home page component's entry point. It gates access by the organization's feature
 * flags, decides whether onboarding runs from a version string kept in shared preferences, and
 * builds feed views, home page overlays and a shortcut-personalization web fragment. Menu reloads
 * and feed invalidation go out as broadcasts, so any receiver registered for those action strings
 * reacts without a direct reference. One static menu map is shared by all instances and is emptied
 * by clearCache. The onboarding preference is written by markOnboardingComplete and read by
 * shouldSkipOnboarding.
 */
package com.brivitra.patientengagement.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsFeedItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.customobjects.MyChartManager;

public class HomePageComponentAPI implements IHomePageComponentAPI {

    /**
     * Security point name the current user must hold before how-to videos count as available
     * during onboarding.
     */
    private static final String FEATURE_ONBOARDING_HOW_TO_VIDEO = "OnboardingHowToVideo";

    /**
     * This single string is both the shared preferences file name and the key inside it, and the
     * stored value is a version string rather than a boolean.
     */
    public static final String KEY_ONBOARDING_COMPLETE_VERSION_KEY = "isOnboardingComplete";



    public static final String ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED
            = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED";

    public static final String ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE
            = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE";

    public static final String ACTION_MYCC_H2G_LINK_CREATED
            = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED";

    /**
     * Mode string handed to the web view arguments so the web page opens in shortcut-changing
     * mode.
     */
    private static final String SHORTCUT_PERSONALIZATION_MODE = "changeshortcuts";

    /**
     * Static cache of menu groups keyed by string, so every instance and caller sees the same map
     * until it is replaced.
     */
    private static Map<String, MenuGroup[]> sMenus = new HashMap<>();

    /**
     * Returns the live map itself, so callers that put entries into it change the shared cache
     * directly.
     */
    public static Map<String, MenuGroup[]> getStaticMenus() {
        return sMenus;
    }

    public static void setStaticMenus(Map<String, MenuGroup[]> menus) {
        HomePageComponentAPI.sMenus = menus;
    }

    /**
     * Returns true when onboarding should be skipped. Example: an organization with HOW_TO_VIDEOS,
     * a user holding the security point, and matching locales, but nothing saved, makes
     * showHowToVideos true and the saved value empty, so the result is false and onboarding runs.
     */
    @Override
    public boolean shouldSkipOnboarding(Context context, UserContext userContext) {
        IPEOrganization org = userContext.getOrganization();

        // Organization-level suppression returns before shared preferences are read, so the saved
        // version is left untouched in that case.
        if (org != null && org.shouldSuppressHomepageOnboarding(context)) {
            return true;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(
                KEY_ONBOARDING_COMPLETE_VERSION_KEY, Context.MODE_PRIVATE);
        // An empty string, the default, means onboarding has never been marked complete.
        String oldSavedVersion =
                preferences.getString(KEY_ONBOARDING_COMPLETE_VERSION_KEY, "");

        // A null organization means the how-to video feature is unavailable.
        boolean hasHowToVideoFeature = org != null && org
                .isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS);
        // A missing user is treated as holding the security point, so only the feature flag and
        // locale can rule out videos.
        boolean userHasHowToVideoSecurityPoint = userContext.getUser() == null ||
                userContext.getUser().hasSecurityPoint(FEATURE_ONBOARDING_HOW_TO_VIDEO);
        List<String> supportedLocales = new ArrayList<>(LocaleSupport.listOf(
                "en-US", "es-US"));
        // Videos need the app locale to be exactly en-US and the device locale to be en-US or
        // es-US, compared as language tags.
        boolean locInSupportedList =
                LocaleUtil.getCurrentLocale().toString().equals("en-US") &&
                supportedLocales.contains(LocaleUtil.getDeviceLocale().toString());
        // All three conditions must hold; if any one fails, onboarding is skipped whatever was
        // saved.
        boolean showHowToVideos = hasHowToVideoFeature &&
                userHasHowToVideoSecurityPoint && locInSupportedList;

        if (!showHowToVideos) {
            // When onboarding was completed before, the version is rewritten to the current one;
            // when nothing was saved, nothing is written. Either way the method returns true.
            if (!oldSavedVersion.equals("")) {
                markOnboardingComplete(context);
            }
            return true;
        } else {
            // Any non-empty saved version counts as complete. It is not compared against the
            // current version string.
            return !oldSavedVersion.equals("");
        }
    }

    @Override
    public void reloadHomePageMenu(Context context) {
        BroadcastManager.sendBroadcast(context,
                "com.brivitra.patientengagement.homepage.broadcast.MenusLiveModel#ACTION_RELOAD_HOME_PAGE_MENU");
    }

    @Override
    public void setFeedPerson(View view, UserContext uc, IPEPerson ipePerson) {
        // Views that are not FeedView instances are ignored without error.
        if (view instanceof FeedView)
            ((FeedView) view).getLiveModel().setSelectedPerson(ipePerson, uc.getPersonList());
    }

    @Override
    public void notifyFeedInvalidated(Context context) {
        BroadcastManager.sendBroadcast(context,
                "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED");
    }

    @Override
    public void refreshHomePage(Context context) {
        // The menu reload is broadcast before the feed invalidation, as two separate broadcasts.
        reloadHomePageMenu(context);
        notifyFeedInvalidated(context);
    }

    @Override
    public void launchHomePage(Context context) {
        Intent intent = MyChartManager.getMainActivityIntentInternal(context);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android throws at startActivity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void clearCache(Context context) {
        // Swaps in a new empty map instead of clearing the old one, so a reference fetched earlier
        // from getStaticMenus keeps its entries.
        setStaticMenus(new HashMap<>());
    }

    @Override
    public void clearFeed(Context context) {
        // Clears the shared state held by the linked-accounts feed item's companion object.
        LinkedAccountsFeedItem.Companion.clear();
    }

    /**
     * Check if homepage can be accessed
     *
     * @param userContext the user context
     * @return ACCESS_ALLOWED or MISSING_SERVER_UPDATE or NOT_AUTHENTICATED
     */
    @Override
    public ComponentAccessResult checkHomePageAccess(UserContext userContext) {
        // A null user context and a user context without an organization give the same
        // NOT_AUTHENTICATED result.
        if (userContext == null ||
            userContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        else if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE) ) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Fragment createMyChartCentralFragment(UserContext userContext, IPEPerson ipePerson) {
        // A fragment is returned only when both MYCHART_CENTRAL and MYCHART_CENTRAL_V1 are
        // available. With MYCHART_CENTRAL alone, the last branch returns null.
        if(userContext == null ||
                userContext.getOrganization() == null ||
                !userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
            return null;
        }
        else if(userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)
                && userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1)) {
            return MyChartCentralFragments.newInstance(userContext, ipePerson);
        }
        else {
            return null;
        }
    }

    @Override
    public Fragment createHomepageOverlay(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson ipePerson) {
        // Reuses checkHomePageAccess, so an overlay is created under exactly the same conditions
        // as home page access; otherwise the result is null.
        if(checkHomePageAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED)
            return HomePageFragment.newInstance(userContext, homepageOverlayType, ipePerson);
        else
            return null;
    }

    /**
     * Create a feed view with custom parent ViewModelStoreOwner (e.g. Activity, Fragment, Dialog...)
     *
     * @param context to create the view
     * @param parent Fragment or Activity
     * @return Feed view
     */
    @Override
    public View createFeedView(Context context, Fragment parent, UserContext userContext) {
        FeedView feedView = new FeedView(context);

        // ViewModelProvider returns the FeedLiveModel already scoped to this parent if one exists,
        // so repeated calls with the same parent share one model.
        FeedLiveModel feedLiveModel = new ViewModelProvider(parent)
                .get(FeedLiveModel.class);
        // Falls back to the first entry of the person list when no person was saved. The list must
        // therefore be non-empty, or get(0) throws.
        IPEPerson selectedPerson = SelectedPersonStore.getSavedPerson(userContext);
        feedLiveModel.setSelectedPerson(selectedPerson == null
                ? userContext.getPersonList().get(0)
                : selectedPerson, userContext.getPersonList());
        // The feed load is started before binding, so the view attaches to a model that is already
        // loading.
        feedLiveModel.loadFeed(context, userContext);

        feedView.bindFeed(parent, userContext, 0, 0, feedLiveModel, new FeedView.DefaultFeedViewListener());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    /**
     * Create a feed view with custom parent ViewModelStoreOwner (e.g. Activity, Fragment, Dialog...)
     * @param context to create the view
     * @param parent Fragment or Activity
     * @return Feed view
     */
    @Override
    public View createFeedView(Context context, FragmentActivity parent, UserContext userContext) {
        // Same steps as the Fragment overload, except that the FeedLiveModel is scoped to the
        // activity and is shared by every feed view created with that activity.
        FeedView feedView = new FeedView(context);

        FeedLiveModel feedLiveModel = new ViewModelProvider(parent)
                .get(FeedLiveModel.class);
        IPEPerson selectedPerson = SelectedPersonStore.getSavedPerson(userContext);
        feedLiveModel.setSelectedPerson(selectedPerson == null
                ? userContext.getPersonList().get(0)
                : selectedPerson, userContext.getPersonList());
        feedLiveModel.loadFeed(context, userContext);

        feedView.bindFeed(parent, userContext, 0, 0, feedLiveModel, new FeedView.DefaultFeedViewListener());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    /**
     * Marks onboarding as complete
     * @param context context for shared preferences
     */
    @Override
    public void markOnboardingComplete(Context context) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(
                KEY_ONBOARDING_COMPLETE_VERSION_KEY, Context.MODE_PRIVATE).edit();
        // Writes the version literal. Readers only check whether the value is non-empty, so the
        // exact string matters only to code that compares it.
        prefEditor.putString(KEY_ONBOARDING_COMPLETE_VERSION_KEY,
                "11.5.2");
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate read in the same process already sees the new value.
        prefEditor.apply();
    }

    /**
     * Function to create/return MyChartWebViewFragment of shortcut personalization for Mychart webview
     */

    @Override
    public MyChartWebViewFragment createShortcutPersonalizationFragment(UserContext userContext, PatientContext patientContext, Context context) {
        // The title comes from getShortcutPersonalizationTitle, so proxy and self contexts get
        // different titles. The fragment shows a finish-later style button.
        return MyChartWebViewFragment.newInstance(
            new MyChartWebArgs(
                userContext,
                patientContext,
                SHORTCUT_PERSONALIZATION_MODE,
                null),
            new MyChartWebViewFragmentManager(),
            getShortcutPersonalizationTitle(patientContext, context),
            MyChartWebViewFragment.ButtonStyle.FINISH_LATER,
            false);
    }

    @Override
    public ComponentAccessResult checkHomePageMenuAudit(UserContext userContext) {
        // Menu audit needs both HOME_PAGE and HOME_PAGE_MENU_AUDIT. If either flag is missing, the
        // result is MISSING_SERVER_UPDATE.
        if (userContext == null ||
                userContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE) ||
                !userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE_MENU_AUDIT)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * function to check if shortcut personalization is accesible
     */
    @Override
    public ComponentAccessResult checkShortcutPersonalizationAccess(UserContext userContext) {
        // Unlike the other access checks, the user context is dereferenced without a null check,
        // so callers must pass a non-null one.
        IPEOrganization org = userContext.getOrganization();
        if (org == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!org.isFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Function to get title for shortcut personalization
     */
    @Override
    public String getShortcutPersonalizationTitle(PatientContext patientContext, Context context){
        // With no patient context, the self title is used.
        if (patientContext == null) {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        }
        String proxyName = "";
        IPEPerson patient = patientContext.getPatient();
        if (patient != null) {
            proxyName = patient.getNickname();
        }
        // The proxy title needs both a non-empty nickname and a proxy context. For example, a
        // proxy patient with an empty nickname still gets the self title.
        if (!StringUtils.isNullOrEmpty(proxyName) && patientContext.isPatientProxy()) {
            return context.getString(R.string.wp_shortcut_personalization_title_proxy, proxyName);
        } else {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        }
    }
}
