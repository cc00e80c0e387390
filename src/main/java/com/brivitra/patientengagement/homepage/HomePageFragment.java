/*
 * Builds and runs the home screen: a header with a search bar, a quick-links sheet, a scrolling
 * feed, a person menu and an overlay window that hosts search. Views are inflated in onCreateView,
 * but wiring waits for the first window insets, which run setupContent once. onCreate picks a
 * person and pushes it into the activity-scoped feed and menu live models; their observers then
 * drive quick-link visibility, the feed's ready state and a possible automatic launch of the Now
 * feed item. An onboarding or proxy splash view may cover the page first, and overlayHandled holds
 * back readiness until it finishes.
 */
package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.auxiliary.AuxiliaryLoader;
import com.brivitra.patientengagement.homepage.header.BlurView;
import com.brivitra.patientengagement.homepage.header.HeaderListener;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.header.OverlayWindow;
import com.brivitra.patientengagement.homepage.header.SearchBarListener;
import com.brivitra.patientengagement.homepage.header.SearchBarView;
import com.brivitra.patientengagement.homepage.header.SearchWindow;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;
import com.brivitra.patientengagement.homepage.menu.PersonMenuListener;
import com.brivitra.patientengagement.homepage.menu.PersonMenuView;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.onboarding.HomePageOnboardingIntermediateView;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Implements the header, search bar, quick-link, person-menu, splash, onboarding, overlay and
 * accessibility callbacks itself, so child views call back here and every piece of UI state lives
 * in the fields below. Most callbacks read headerView, feedView, quickLinksView and overlayWindow
 * without null checks, so they rely on onCreateView having run. Visibility rules are spread across
 * many methods: quick links are shown only when the person menu, the person picker and search are
 * all closed and the selected person's features have loaded.
 */
public class HomePageFragment
        extends Fragment
        implements FeedView.FeedViewListener,
        HeaderListener,
        SearchBarListener,
        OverlayHost,
        QuickLinksListener,
        PersonMenuListener,
        IComponentFragment,
        ProxySplashScreenView.Listener,
        IOnboardingListener,
        AccessibilityManager.AccessibilityStateChangeListener {

    /**
     * Returned by getContentView and passed as the blur source both for the person-menu blur and
     * for the search overlay.
     */
    private FrameLayout contentLayout;
    private FeedView feedView;
    /**
     * Set in onAttach from the attaching context; used to report the first load, hide the toolbar
     * and navigation bar, set the title and launch component fragments.
     */
    private IComponentHost host;
    /**
     * Both models come from a ViewModelProvider scoped to the activity, so they outlive this
     * fragment's views. They stay null when onCreate stops early, and setupContent then does
     * nothing.
     */
    private FeedLiveModel feedModel;
    private MenusLiveModel menusModel;
    private QuickLinksView quickLinksView;
    private FrameLayout quickLinkContainer;
    private HeaderView headerView;
    /**
     * Non-null exactly while search is open: isSearchOpen tests it, openSearch sets it, and only
     * the end of closeSearch's dismiss animation clears it.
     */
    private SearchWindow menuWindow;
    private FrameLayout blurHolder;
    /**
     * Blur view behind the person menu. showPersonMenu creates a fresh one each time, and
     * hidePersonMenu fades it out and removes it.
     */
    private BlurView searchOverlay;
    /**
     * Kept after hidePersonMenu(false, ...) so it can be shown again for the same person; set to
     * null only when the view is dropped.
     */
    private PersonMenuView personMenu;
    /**
     * Child fragment showing the search web page. loadSearchWebView replaces it, and the end of
     * the closeSearch animation sets it to null.
     */
    private MyChartWebViewFragment webFragment;
    private FrameLayout menuContainer;
    private FrameLayout rootLayout;
    /**
     * Last collapse progress taken by onCollapseChanged. layoutQuickLinks replays it so a
     * re-anchored quick-links sheet and the header match the current scroll.
     */
    private float sheetOffset;
    private OverlayWindow overlayWindow;
    /**
     * Changed only through selectPerson. Many methods read it without a null check, so they assume
     * onCreate has already chosen a person.
     */
    private IPEPerson selectedPerson;
    /**
     * Set once the welcome wizard deep link has been launched, so later broadcasts of the same
     * action are ignored. Nothing in this class sets it back to false.
     */
    private boolean welcomeWizardPending;
    /**
     * Guards setupContent so it runs on the first insets only, even though onApplyWindowInsets
     * fires again on every insets change.
     */
    private boolean layoutDone;
    /**
     * True once no onboarding or splash overlay is pending. It is saved in onSaveInstanceState and
     * read back in onCreate, and updateReadyState keeps the feed from becoming ready while it is
     * false.
     */
    private boolean overlayHandled;
    private boolean menuOpen;
    /**
     * Set by onPersonPickerOpening when the picker replaces an open person menu;
     * onPersonPickerClosed reopens the menu and clears it, and onFeedLoaded holds back the Now
     * launch while it is set.
     */
    private boolean pendingMenuOpen;
    /**
     * Records which search step to replay once the web page reports it has loaded: RESULTS for a
     * full query, SAYT for going back to search-as-you-type. resumePendingSearch resets it to
     * NONE.
     */
    private SearchState searchState = SearchState.NONE;
    private ProxySplashScreenView proxySplashView;
    private HomePageOnboardingIntermediateView onboardingView;
    /**
     * Asks for search to close as soon as possible. It is set when the search page fails or the
     * person's features failed, and openSearch's show animation checks it at the end because a
     * closeSearch call made during the opening animation may have been refused.
     */
    private boolean searchReset = false;

    /**
     * Stores everything in the fragment arguments so it survives recreation: the user context as a
     * Parcelable, the overlay as its numeric id and the preset person only as an identifier.
     * getUserContext, getOverlayType and getPresetPerson read these keys back.
     */
    public static Fragment newInstance(
            UserContext userContext,
            IHomePageComponentAPI.HomepageOverlayType requestedOverlay,
            IPEPerson targetPerson) {
        Fragment fragment = new HomePageFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable("HomePageFragment_UserContext", userContext);
        bundle.putInt("HomePageFragment_Overlay", requestedOverlay.getId());

        // With no target person the key is left out, and getPresetPerson then returns null.
        if (targetPerson != null) {
            bundle.putString("HomePageFragment_PRESET_PERSON_ID", targetPerson.getIdentifier());
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handles personal-preference updates. It swaps the selected person for the matching object
     * from the user context's current person list, reloads any open search page and asks the home
     * page API to refresh.
     */
    private final BroadcastReceiver preferencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED")) {
                // resolvePerson reads selectedPerson's identifier, so this relies on a person
                // having been selected before the broadcast arrives.
                onPersonChanged(resolvePerson(selectedPerson));

                if (webFragment != null) {
                    webFragment.reloadContent();
                }

                IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                if (api != null) {
                    api.refreshHomePage(context);
                }
            }
        }
    };

    /**
     * On the access-update action it checks again whether the selected person is still reachable;
     * see refreshPersonContext.
     */
    private final BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("patientAccessesUpdated")) {
                refreshPersonContext();
            }
        }
    };

    /**
     * Launches the welcome wizard for unlinked accounts at most once per fragment instance. The
     * deep link carries the query parameter launchForUnlinked=1, the logged-in user's identifier
     * as WprId (or an empty string when no user is known) and the SwitchPersonContext option.
     */
    private final BroadcastReceiver welcomeWizardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && !welcomeWizardPending && action.equals("com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED")) {
                IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                if (deepLinkApi != null) {
                    // The flag is set before the launch and only when the deep-link API exists, so
                    // a missing API leaves later broadcasts free to try again.
                    welcomeWizardPending = true;
                    HashMap<String, String> queryParams = new HashMap<>();
                    queryParams.put("launchForUnlinked", "1");
                    IDeepLink deepLink = deepLinkApi.createDeepLink(DeepLinkFeatureIdentifier.WELCOME_WIZARD, queryParams);
                    // The parameter map returned by the deep link is changed in place and then
                    // handed back along with its URL to launchDeepLink.
                    Map<DeepLinkParam, Serializable> originalParams = deepLink.getDeepLinkParams();

                    if (getUserContext() != null && getUserContext().getUser() != null) {
                        originalParams.put(DeepLinkParam.WprId, getUserContext().getUser().getIdentifier());
                    } else {
                        originalParams.put(DeepLinkParam.WprId, "");
                    }

                    Set<DeepLinkOption> options = new HashSet<>();
                    options.add(DeepLinkOption.SwitchPersonContext);
                    deepLinkApi.launchDeepLink(HomePageFragment.this.getContext(), deepLink.getUrl(), originalParams, options);
                }
            }
        }
    };

    /**
     * Undoes the suppressLayout(true) set by prepareFeedForAnimation or onFunFactRequested,
     * letting the feed's RecyclerView lay out again.
     */
    @Override public void resumeFeedLayout() { feedView.getRecyclerView().suppressLayout(false); }

    @Override
    public void onSearchWebViewLoaded() {
        // Acts only while search is still open and the header's search field exists; the replay is
        // posted to the search window so it runs after the current layout pass. When the script
        // finishes, notifySearchFocus marks the content loaded.
        SearchBarView headerSearchView = headerView.searchBar;
        if (headerSearchView != null && headerSearchView.searchField != null && isSearchOpen()) {
            MyChartWebViewFragment.OnAsyncActionCompleteListener listener = result -> notifySearchFocus(result);
            menuWindow.post(() -> resumePendingSearch(listener));
        }
    }

    private void onFeedLoaded(List feedItems) {
        // Java grouping makes this (overlay requested and not yet handled) OR pendingMenuOpen. For
        // example NONE overlay, overlayHandled false and no pending menu goes to the else branch
        // and tries the Now launch; a pending overlay with no pending menu does nothing.
        if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !overlayHandled || pendingMenuOpen) {
            if (pendingMenuOpen) {
                // While the person menu is waiting to reopen, the launch is only flagged as
                // pending on the Now component API instead of being opened now.
                IMyChartNowComponentAPI nowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (nowApi != null) {
                    nowApi.setPendingLaunch(true);
                }
            }
        } else {
            tryLaunchMyChartNow();
        }
    }

    @Override
    public void onHeaderHeightChanged(int offset) {
        // Places the overlay window just under the header and lets it fill the rest of the root.
        // For example a 2000 px root with a 300 px offset gives topMargin 300 and height 1700.
        ViewGroup.MarginLayoutParams quickParams = (ViewGroup.MarginLayoutParams) quickLinksView.getLayoutParams();
        ViewGroup.MarginLayoutParams overlayParams = (ViewGroup.MarginLayoutParams) overlayWindow.getLayoutParams();

        overlayParams.topMargin = offset;
        overlayParams.height = rootLayout.getHeight() - offset;
        overlayWindow.setLayoutParams(overlayParams);

        // The quick-links margin is changed on the params object in place; updateOffsets then
        // recomputes the feed offsets.
        quickParams.topMargin = offset;
        updateOffsets();
    }

    private void layoutQuickLinks(DisplayMetrics displayMetrics) {
        // Anchor x is half the screen width plus LayoutUtil's horizontal offset, and y is the
        // status bar height. For example a 1080 px wide screen with offset 0 gives x = 540.
        int left = (displayMetrics.widthPixels / 2) + LayoutUtil.getHorizontalOffset(requireContext());
        int top = LayoutUtil.getStatusBarHeight(getContext());

        quickLinksView.setAnchor(headerView.getHeaderLabelBottom(), left, top);
        onCollapseChanged(sheetOffset);
    }

    private void onBlurOverlayClicked(View view) {
        dismissPersonMenu();
    }

    // Animation helper for quick links/feed overlap.
    private void applyQuickLinksOffset(ViewGroup.MarginLayoutParams quickParams, ViewGroup.MarginLayoutParams feedParams, ValueAnimator animator) {
        // Called on every animator frame. Quick links sit at the top bar height plus the animated
        // value and the feed at the value alone; for example a 200 px top bar and a value of 150
        // give 350 and 150.
        int nextValue = (Integer) animator.getAnimatedValue();
        quickParams.topMargin = headerView.getTopBarHeight() + nextValue;
        feedParams.topMargin = nextValue;

        quickLinksView.setLayoutParams(quickParams);
        feedView.setLayoutParams(feedParams);
    }

    private void unregisterReceivers(FragmentActivity activity) {
        // Mirrors the three registrations and the accessibility listener added in onCreate.
        BroadcastManager.unregisterReceiver(activity, preferencesReceiver);
        BroadcastManager.unregisterReceiver(activity, accessReceiver);
        BroadcastManager.unregisterReceiver(activity, welcomeWizardReceiver);

        AccessibilityManager accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.removeAccessibilityStateChangeListener(this);
    }

    private void launchAfterWarning(IDeepLinkComponentAPI api, String uri, Map map, Set<DeepLinkOption> options, DialogInterface loadingDialog, int which) {
        // Runs from the app-review warning's OK button with the parameters and options
        // openDeepLink had already built.
        api.launchDeepLink(getActivity(), uri, map, options);
    }

    // Continue the search only after the web fragment is ready.
    private void resumePendingSearch(MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        // Nothing to replay until loadSearchWebView has created the web fragment.
        if (webFragment == null) {
            return;
        }

        // On the search-as-you-type page the typed text is replayed: RESULTS runs the full search
        // through runSearch, and any other state sends it as an incremental query through
        // runSearchQuery.
        if (webFragment.getCurrentUri() != null && webFragment.getCurrentUri().toString().contains("search-as-you-type")) {
            if (searchState == SearchState.RESULTS) {
                String query = headerView.searchBar.searchField.getText().toString();
                runSearch(query, listener);
            } else {
                String query = headerView.searchBar.searchField.getText().toString();
                runSearchQuery(query, listener);
            }
        } else if (searchState == SearchState.SAYT) {
            webFragment.evaluateJavascript("window.EpicPx.MobileIntegration.navigateToSayt();", null);
        }

        // Reset after the replay is issued, so a later page load does not repeat it.
        searchState = SearchState.NONE;
    }

    private void onMenusLoaded(Map menus) {
        // Decide whether quick links should remain visible after menu load completes.
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
            // On failure the feed model is told, the feed's expanded offset falls back to the
            // header's expanded height, the feed is marked ready and quick links are hidden over
            // 300 ms.
            feedModel.onMenusFailed();

            feedView.setFullyExpandedOffset(headerView.getExpandedHeight());
            feedView.setReadyForDisplay(true);
            quickLinksView.setShown(false, 300);
        } else {
            // Quick links are shown again only when nothing else covers them: person menu, person
            // picker and search must all be closed.
            if (!menuOpen && !headerView.isPersonPickerOpen() && !isSearchOpen()) {
                quickLinksView.setShown(isFeatureLoaded(), 300);
            }

            quickLinksView.bind(requireContext(), getUserContext(), menusModel);
            updateOffsets();
            updateReadyState();
        }
    }

    // Hides the person menu; optionally drops it and shows the quick links again.
    private void hidePersonMenu(boolean removePersonMenuView, boolean showQuickLink) {
        // menuOpen is cleared before the personMenu null check, so the menu counts as closed even
        // if no view exists.
        if (!menuOpen) {
            return;
        }

        menuOpen = false;
        if (personMenu == null) {
            return;
        }

        // Hides the soft keyboard from whichever view has focus, for example the menu's search
        // field, before the menu is removed.
        View focusedView = requireActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        menuContainer.removeView(personMenu);

        // Only a dropped menu logs MENU_CLOSED, with the text typed into its search; a menu hidden
        // for the person picker is kept and logs nothing.
        if (removePersonMenuView) {
            String menuSearchText = personMenu.getSearch();

            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_CLOSED, menuSearchText));

            personMenu = null;
        }

        if (showQuickLink) {
            quickLinksView.setShown(isFeatureLoaded(), 300);
        }

        headerView.setControlsVisible(true, 300);

        if (searchOverlay != null) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(searchOverlay, "alpha", 1.0f, 0.0f);
            fadeOut.setDuration(200);

            // The overlay that is fading is captured here because showPersonMenu may create a new
            // searchOverlay before the 200 ms fade ends.
            final BlurView activeOverlay = searchOverlay;
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    activeOverlay.release();
                    blurHolder.removeView(activeOverlay);

                    // The field is cleared only if it still points at the faded view, so an
                    // overlay created during the fade is not lost.
                    if (activeOverlay == searchOverlay) {
                        searchOverlay = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });

            fadeOut.start();
        }

        updateOffsets();

        feedView.setVisibility(View.VISIBLE);
        feedView.notifyCollapseChanged();
        headerView.focusHeaderForAccessibility();
        headerView.setEpicLogoAltTextForFunFacts(shouldShowFunFacts());

        // With TalkBack on, the feed returns to the top and the closing of the menu is announced.
        if (AccessibilityUtil.isTalkBackEnabled(requireActivity())) {
            feedView.scrollToTop();
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
        }
    }

    private boolean shouldShowOnboarding(Context context, UserContext userContext) {
        // Used by setupContent only for USE_DEFAULT_LOGIC overlays, where a false result shows the
        // onboarding view.
        IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (api == null) {
            return true;
        }

        return api.shouldSkipOnboarding(context, userContext);
    }

    private static boolean isSamePerson(String personId, IPEPerson person) {
        // Exact, case-sensitive identifier match used by refreshPersonContext; showPersonMenu
        // compares identifiers ignoring case instead.
        return person.getIdentifier().equals(personId);
    }

    /**
     * Returns the object from the user context's current person list whose identifier matches, so
     * later reads see that list's instance; otherwise it returns the argument. fallbackPerson must
     * be non-null once the list is non-empty, since its identifier is read in the loop.
     */
    private IPEPerson resolvePerson(IPEPerson fallbackPerson) {
        UserContext userContext = getUserContext();
        if (userContext == null) {
            return fallbackPerson;
        }

        List<IPEPerson> allPersons = userContext.getPersonList();
        if (allPersons == null || allPersons.isEmpty()) {
            return fallbackPerson;
        }

        for (IPEPerson candidate : allPersons) {
            if (Objects.equals(fallbackPerson.getIdentifier(), candidate.getIdentifier())) {
                return candidate;
            }
        }

        return fallbackPerson;
    }

    private String escapeJs(String value) {
        // Makes a value fit inside a single-quoted JavaScript string: backslashes are doubled
        // first, then quotes get a backslash. For example a'b\c becomes a\'b\\c. Doing it the
        // other way round would double the backslash just added before each quote.
        return value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
    }

    private void loadSearchWebView() {
        // Does nothing unless search is open and a user context exists.
        if (!isSearchOpen() || getUserContext() == null) {
            return;
        }

        if (isFeatureLoaded()) {
            // A patient context is built only when the selected person is a patient; other persons
            // get a null context.
            PatientContext patientContext = null;
            if (selectedPerson instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) selectedPerson);
            }

            String applicationKeys = "";
            try {
                // Application keys are joined with commas and URL-encoded, for example ["a","b"]
                // becomes a%2Cb. If encoding throws, the value stays an empty string.
                applicationKeys = URLEncoder.encode(String.join(",", menusModel.getApplicationKeys()), "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }

            IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (api == null || getContext() == null) {
                return;
            }

            String dynamicListActive = api.isDynamicPatientAccessListEnabled(getContext()).toString();
            ArrayList<Parameter> params = new ArrayList<>();
            params.add(new Parameter("supportedApplications", applicationKeys));
            params.add(new Parameter("isDynamicPatientAccessListActive", dynamicListActive));

            webFragment = MyChartWebViewFragment.newInstance(
                    new MyChartWebArgs(getUserContext(), patientContext, "search", params),
                    new SearchWebViewListener(this),
                    null,
                    MyChartWebViewFragment.ButtonStyle.NONE,
                    false
            );

            // replace swaps out any earlier search page in the container, and the web fragment is
            // owned by this fragment's child manager.
            getChildFragmentManager().beginTransaction().replace(R.id.wp_search_webview_container, webFragment).commit();
        } else if (selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            String errorMessage = getResources().getString(R.string.wp_home_remote_proxies_connection_error, selectedPerson.getNickname());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

            // searchReset lets openSearch's show animation close the window if this closeSearch
            // call is refused while the window is still animating in.
            searchReset = true;
            closeSearch(false);
        }
    }

    private void notifyHostReady() {
        // The previous flag is read before it is set, so onHomePageLoaded fires only on the first
        // change to loaded, and it is skipped when the Now item was launched instead.
        boolean alreadyReady = host.isHomePageLoaded();
        host.setHomePageLoaded(true);

        if (tryLaunchMyChartNow()) {
            return;
        }

        if (!alreadyReady) {
            host.onHomePageLoaded();
        }
    }

    private int getContentOffset() {
        // Status bar height plus one spacing unit plus the top bar height; for example 60 + 16 +
        // 200 gives a feed content offset of 276 px.
        return LayoutUtil.getStatusBarHeight(getContext()) + LayoutUtil.getSpacing(requireContext()) + headerView.getTopBarHeight();
    }

    /**
     * Returns null for a missing context or model, a null LiveData or a null or empty map, so an
     * empty result counts as not loaded; showPersonMenu relies on this.
     */
    private Map getLoadedMenus() {
        UserContext userContext = getUserContext();
        if (userContext != null && menusModel != null) {
            LiveData liveData = menusModel.getMenus(requireContext(), userContext);
            if (liveData != null && liveData.getValue() != null && !((Map) liveData.getValue()).isEmpty()) {
                return (Map) liveData.getValue();
            }
        }

        return null;
    }

    private IHomePageComponentAPI.HomepageOverlayType getOverlayType() {
        // An absent overlay argument means NONE.
        if (getArguments() != null && getArguments().containsKey("HomePageFragment_Overlay")) {
            return IHomePageComponentAPI.HomepageOverlayType.fromId(getArguments().getInt("HomePageFragment_Overlay"));
        }

        return IHomePageComponentAPI.HomepageOverlayType.NONE;
    }

    private IPEPerson getPresetPerson() {
        UserContext userContext = getUserContext();
        // Returns null when the preset identifier is absent or no longer in the user context's
        // person list.
        if (userContext != null && userContext.getPersonList() != null && getArguments() != null && getArguments().containsKey("HomePageFragment_PRESET_PERSON_ID")) {
            String targetId = getArguments().getString("HomePageFragment_PRESET_PERSON_ID");
            for (IPEPerson person : userContext.getPersonList()) {
                if (person.getIdentifier().equals(targetId)) {
                    return person;
                }
            }
        }

        return null;
    }

    private Observer createMenusObserver() {
        return menus -> onMenusLoaded((Map) menus);
    }

    /**
     * Same null-or-empty rules as getLoadedMenus, for the quick-link menus; updateReadyState and
     * setupContent use it as the sign that quick links can show.
     */
    private Map getQuickLinkMenus() {
        UserContext userContext = getUserContext();
        if (userContext != null && menusModel != null) {
            LiveData liveData = menusModel.getQuickLinkMenus(requireContext(), userContext);
            if (liveData != null && liveData.getValue() != null && !((Map) liveData.getValue()).isEmpty()) {
                return (Map) liveData.getValue();
            }
        }

        return null;
    }

    private UserContext getUserContext() {
        // Read from the arguments on every call; null when the fragment was not built by
        // newInstance.
        if (getArguments() != null && getArguments().containsKey("HomePageFragment_UserContext")) {
            return (UserContext) getArguments().getParcelable("HomePageFragment_UserContext");
        }

        return null;
    }

    private void notifySearchFocus(String query) {
        if (menuWindow != null) {
            // Tells the search window its content has loaded, then sends the web view the
            // accessibility event type computed below.
            menuWindow.onContentLoaded();
        }

        if (webFragment != null && webFragment.getWebView() != null) {
            webFragment.getWebView().sendAccessibilityEvent(8 * 0x1000);
        }
    }

    private void focusSearchField() {
        headerView.searchBar.setSearchFieldFocus(true);
    }

    private void refreshPersonContext() {
        UserContext userContext = getUserContext();
        IPEPerson currentPerson = selectedPerson;
        if (userContext == null || currentPerson == null) {
            return;
        }

        Collection<IPEPerson> allPersons = userContext.getPersonList();
        if (allPersons == null) {
            return;
        }

        String currentPersonId = currentPerson.getIdentifier();
        // If the selected person is still in the refreshed list the header is rebound; otherwise
        // the lost-access dialog asks the user to move on.
        if (allPersons.stream().anyMatch(person -> isSamePerson(currentPersonId, person))) {
            headerView.setSelectedPerson(currentPerson);
        } else {
            showLostAccessDialog();
        }

        // Search opened while features were loading has no page yet; once access is refreshed,
        // loading is tried again.
        if (isSearchOpen() && webFragment == null) {
            loadSearchWebView();
        }
    }

    private void refreshHomePageApi() {
        IHomePageComponentAPI homePageApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageApi == null) {
            return;
        }

        // Records onboarding as complete through the application context, so the record does not
        // hold onto the activity.
        homePageApi.markOnboardingComplete(requireContext().getApplicationContext());
    }

    private void showLostAccessDialog() {
        Context context = getContext();
        // Without a context no dialog can be shown, so the person picker opens straight away.
        if (context == null) {
            headerView.openPersonPicker();
            return;
        }

        // The context is cast to FragmentActivity to reach its fragment manager, so the hosting
        // context must be one.
        FragmentActivity activity = (FragmentActivity) context;

        AlertUtil.AlertDialogFragment lostAccessAlert = AlertUtil.makeAlert(
                context,
                null,
                getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_title),
                getResources().getString(R.string.wp_home_remote_proxies_lost_access_popup_content, selectedPerson.getNickname()),
                Boolean.FALSE
        );

        // OK leads to onProxyLostAccess, which opens the picker or falls back to the first person.
        lostAccessAlert.setOkButtonListener(context, (dialog, which) -> onProxyLostAccess(dialog, which));

        // Quick links and feed are hidden behind the dialog; onSplashScreenFinished or the picker
        // flow shows them again.
        quickLinksView.setShown(false, 300);
        feedView.setVisibility(View.INVISIBLE);

        lostAccessAlert.show(activity.getSupportFragmentManager(), null);
    }

    private boolean isFeatureLoaded() {
        // Every status other than LOADING and FAILED counts as loaded. selectedPerson must be
        // non-null here.
        return selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.LOADING
                && selectedPerson.getFeatureLoadStatus() != IAuthenticationComponentAPI.FeatureLoadStatus.FAILED;
    }

    private void showPersonMenu() {
        // Fun facts are collapsed and hidden before any early return, so even a toggle-close
        // leaves them hidden.
        headerView.setFunFactExpanded(false);
        headerView.setFunFactShown(false);
        headerView.setEpicLogoAltTextForFunFacts(false);

        // Calling this while the menu is open, with no person, or before menus load acts as a
        // close through dismissPersonMenu.
        if (menuOpen || selectedPerson == null || getLoadedMenus() == null) {
            dismissPersonMenu();
            return;
        }

        if (!isFeatureLoaded()) {
            return;
        }

        // A kept menu is reused only when its person's identifier matches the selected one
        // ignoring case; otherwise a new view is built and MENU_OPEN is logged.
        if (personMenu != null && personMenu.getSelectedPerson().getIdentifier().equalsIgnoreCase(selectedPerson.getIdentifier())) {
            // Reuse menu if the selected person has not changed.
        } else {
            if (getUserContext() == null) {
                return;
            }

            Map<String, MenuGroup[]> menusMap = (Map<String, MenuGroup[]>) menusModel.getMenus(requireContext(), getUserContext()).getValue();
            // A person with no entry in the menus map gets an empty group array, so the menu still
            // opens with no groups.
            MenuGroup[] menuGroups = (menusMap != null && menusMap.containsKey(selectedPerson.getIdentifier()))
                    ? menusMap.get(selectedPerson.getIdentifier())
                    : null;
            if (menuGroups == null) {
                menuGroups = new MenuGroup[0];
            }

            String menuTitle = "";
            Map<String, String> menusTitleMap = menusModel.getMenuTitles();
            if (menusTitleMap != null && menusTitleMap.containsKey(selectedPerson.getIdentifier())) {
                // Menu titles arrive HTML-escaped and are unescaped before display.
                menuTitle = StringUtils.unescapeHtml(menusTitleMap.get(selectedPerson.getIdentifier()));
            }

            personMenu = new PersonMenuView(
                    requireContext(),
                    getUserContext(),
                    selectedPerson,
                    menuGroups,
                    menuTitle,
                    this
            );

            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_OPEN, ""));
        }

        searchOverlay = new BlurView(getContext());
        // Inserted at index 0 so it sits under any other children of blurHolder; -1 is
        // MATCH_PARENT. Importance 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, and the view is not
        // focusable, so screen readers skip it.
        blurHolder.addView(searchOverlay, 0, new FrameLayout.LayoutParams(-1, -1));
        searchOverlay.setOnClickListener(this::onBlurOverlayClicked);
        searchOverlay.setFocusable(false);
        searchOverlay.setFocusableInTouchMode(false);
        searchOverlay.setImportantForAccessibility(2);

        int blurColor = Color.argb(175, 250, 250, 250);
        // Blurs the content view with radius 20 and a tint of alpha 175 over RGB 250, 250, 250.
        searchOverlay.startBlur(getContentView(), 20.0f, blurColor);

        headerView.setControlsVisible(false, 300);
        quickLinksView.setShown(false, 300);

        FrameLayout.LayoutParams menuParams = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
        // In compact layout the menu starts below the top bar; otherwise it covers the full
        // height.
        menuParams.topMargin = LayoutUtil.isCompactLayout() ? headerView.getTopBarHeight() : 0;
        menuContainer.setLayoutParams(menuParams);
        menuContainer.addView(personMenu, new FrameLayout.LayoutParams(-1, -1));

        menuOpen = true;
        feedView.setVisibility(View.INVISIBLE);
        personMenu.show();
    }

    private boolean tryLaunchMyChartNow() {
        // Only patients can have a Now item launched.
        if (!(selectedPerson instanceof IPEPatient)) {
            return false;
        }

        IPEPatient patient = (IPEPatient) selectedPerson;
        List nowItems = (List) feedModel.getSubjects(getActivity(), getUserContext()).getValue();
        if (nowItems == null) {
            return false;
        }

        MyChartNowFeedItem pendingNowItem = null;
        // For each subject belonging to the selected person the first Now item is taken; if
        // several subjects match, the last one scanned wins.
        for (Subject subject : (List<Subject>) nowItems) {
            if (!Objects.equals(subject.getPerson(getUserContext()), selectedPerson)) {
                continue;
            }

            for (FeedItem feedItem : (List<FeedItem>) subject.getFeedItems()) {
                if (feedItem instanceof MyChartNowFeedItem) {
                    pendingNowItem = (MyChartNowFeedItem) feedItem;
                    break;
                }
            }
        }

        if (pendingNowItem == null) {
            return false;
        }

        // The Now context id is stored on the patient even when the launch then returns false
        // because the API is missing or already active.
        patient.setNowContextId(pendingNowItem.getNowContextId());
        IMyChartNowComponentAPI nowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

        if (nowApi == null || nowApi.isMyChartNowActive()) {
            return false;
        }

        // Returning true tells notifyHostReady to skip onHomePageLoaded.
        openDeepLink(getContext(), selectedPerson, "epichttp://MyChartNow/Home", null);
        return true;
    }

    private void updateOffsets() {
        // Fully collapsed, the feed sits under the top bar and status bar; for example 200 + 60 =
        // 260 px.
        feedView.setFullyCollapsedOffset(headerView.getTopBarHeight() + LayoutUtil.getStatusBarHeight(getContext()));

        // An invisible quick-links sheet counts as zero height, which resets the feed's expanded
        // offset without expanding the header; otherwise the sheet is asked to update its
        // position.
        if (quickLinksView.getVisibility() == View.INVISIBLE) {
            onQuickLinksHeightChanged(0.0f);
        } else {
            quickLinksView.updatePosition(true);
        }
    }

    private void updateReadyState() {
        // The feed is ready only when quick-link menus are loaded or their load failed, a person
        // is selected and any overlay screen has been handled. For example menus still loading
        // with overlayHandled true gives false.
        boolean readyForDisplay = menusModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE
                || getQuickLinkMenus() != null;
        feedView.setReadyForDisplay(selectedPerson != null && readyForDisplay && overlayHandled);
        headerView.setEpicLogoAltTextForFunFacts(shouldShowFunFacts());
    }

    private void setSearchText(String query) {
        headerView.searchBar.searchField.setText(query);
        headerView.searchBar.setSearchFieldFocus(false);
        // RESULTS makes resumePendingSearch run the full search once the search page reports it
        // has loaded.
        searchState = SearchState.RESULTS;
    }

    private void setupContent() {
        UserContext userContext = getUserContext();
        // Skipped when onCreate stopped early or the context is incomplete; layoutDone is already
        // true by then, so setupContent is not retried.
        if (feedModel == null || userContext == null || userContext.getUser() == null || userContext.getOrganization() == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LayoutUtil.setDisplayMetrics(displayMetrics);

        headerView.setHeaderListener(this);
        headerView.setSearchBarListener(this);
        headerView.setQuickLinksListener(this);
        headerView.bind(getUserContext(), selectedPerson);
        headerView.setMenu(menusModel);
        // Header listeners and binding come first, so the overlay window is placed under the
        // header's current top bar height.
        onHeaderHeightChanged(headerView.getTopBarHeight());

        FrameLayout.LayoutParams quickParams = (FrameLayout.LayoutParams) quickLinksView.getLayoutParams();
        // The quick-links sheet is made twice the longer screen side, for example 4800 px on a
        // 1080 by 2400 screen, presumably to leave room for the sheet to slide.
        quickParams.height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) * 2;
        quickLinksView.setLayoutParams(quickParams);
        quickLinksView.bind(requireContext(), getUserContext(), menusModel);
        quickLinksView.setSelectedPerson(selectedPerson);
        quickLinksView.setQuickLinksListener(this);
        quickLinksView.setRecyclerView(feedView.getRecyclerView());

        // Quick links are shown only once a person and quick-link menus exist, and only if that
        // person's features have loaded.
        if (selectedPerson != null && getQuickLinkMenus() != null) {
            quickLinksView.setShown(isFeatureLoaded(), 300);
        }

        int left = displayMetrics.widthPixels / 2 + LayoutUtil.getHorizontalOffset(requireContext());
        int top = LayoutUtil.getStatusBarHeight(getContext());
        quickLinksView.setAnchor(headerView.getHeaderLabelBottom(), left, top);

        feedView.bindFeed(getActivity(), getUserContext(), getContentOffset(), headerView.getExpandedHeight(), feedModel, this);

        if (AccessibilityUtil.isTalkBackEnabled(requireActivity())) {
            rootLayout.announceForAccessibility(getResources().getString(
                    R.string.wp_homepage_accessibility_welcome,
                    getUserContext().getUser().getNickname(requireContext(), true),
                    getUserContext().getOrganization().getMyChartBrandName()));
        }

        rootLayout.setBackgroundColor(getUserContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // Overlay choice: an explicit ONBOARDING_SCREEN, or default logic with a false
        // shouldShowOnboarding, shows onboarding; an explicit PROXY_SPLASH_SCREEN, or default
        // logic for a user with proxy subjects and no saved person, shows the splash; anything
        // else counts as handled now.
        if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !overlayHandled) {
            IHomePageComponentAPI.HomepageOverlayType useDefaultLogic = IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC;

            if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN
                    || (getOverlayType() == useDefaultLogic && !shouldShowOnboarding(getContext(), getUserContext()))) {
                onboardingView = (HomePageOnboardingIntermediateView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_intermediate, null);
                rootLayout.addView(onboardingView, new FrameLayout.LayoutParams(-1, -1));
                onboardingView.bind(getUserContext(), this);
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
                // The onboarding branch returns before updateReadyState and before the host's
                // toolbar and navigation bar are hidden.
                return;
            }

            if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN
                    || (getOverlayType() == useDefaultLogic && getUserContext().hasProxySubjects() && SelectedPersonStore.getSavedPerson(getUserContext()) == null)) {
                proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                rootLayout.addView(proxySplashView, new FrameLayout.LayoutParams(-1, -1));
                proxySplashView.bind(getUserContext(), this);
                headerView.setSplashMode(true, false);
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
            } else {
                overlayHandled = true;
                notifyHostReady();
            }
        } else {
            overlayHandled = true;
            notifyHostReady();
        }

        // With the splash showing overlayHandled is still false, so the feed stays not ready until
        // onSplashScreenFinished.
        updateReadyState();

        if (host != null) {
            host.setToolbarVisible(false);
            host.setNavigationBarVisible(false);
        }
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public void prepareFeedForAnimation() {
        // Freezes feed layout and makes the feed visible for a transition; resumeFeedLayout
        // releases it.
        feedView.getRecyclerView().suppressLayout(true);
        feedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPersonSelected(IPEPerson person) {
        selectPerson(person, false);
    }

    @Override
    public void setOverlayPadding(int left, int top, int right, int bottom) {
        overlayWindow.setPadding(left, top, right, bottom);
    }

    public void selectPerson(final IPEPerson person, final boolean logAudit) {
        // Worked out before selectedPerson is overwritten: true only for the first selection of a
        // user restricted to proxy subject access.
        boolean isFirstAccess = getUserContext() != null
                && getUserContext().getUser() != null
                && selectedPerson == null
                && person != null
                && getUserContext().getUser().isRestrictedToProxySubjectAccess();

        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without the application API or a user context the selection is dropped entirely and the
        // models keep their previous person.
        if (appAPI == null || getUserContext() == null) {
            return;
        }

        // switchPatient runs when moving from one person to another, on a restricted user's first
        // selection, or when logAudit is asked for; for example the first selection with logAudit
        // false for an unrestricted user skips it.
        if ((person != null && selectedPerson != null) || isFirstAccess || logAudit) {
            appAPI.switchPatient(getContext(), person);
        }

        selectedPerson = person;

        List<IPEPerson> persons = getUserContext().getPersonList();

        // Feed and menu models are updated with the full person list, which triggers the observers
        // that refresh the feed and quick links.
        feedModel.setSelectedPerson(person, persons);
        menusModel.setSelectedPerson(person);
    }

    @Override
    public void requestSearchFocus() {
        SearchBarView headerSearchView = headerView.searchBar;
        if (headerSearchView == null) {
            return;
        }

        final View searchField = headerSearchView.searchField;
        if (searchField == null) {
            return;
        }

        // Focus is given half a second later rather than at once.
        searchField.postDelayed(() -> focusSearchField(), 500);
    }

    @Override
    public void setSearchQuery(final String pastedText) {
        SearchBarView headerSearchView = headerView.searchBar;
        if (headerSearchView == null) {
            return;
        }

        final View searchField = headerSearchView.searchField;
        if (searchField == null) {
            return;
        }

        // Posted so the text is set after pending work on the field; setSearchText also marks the
        // query for a full search once the page loads.
        searchField.post(() -> setSearchText(pastedText));
    }

    @Override
    public void sendAccessibilityFocus(FeedView feedView) {
        headerView.focusHeaderForAccessibility();
    }

    @Override
    public void closeSearch(final boolean animated) {
        SearchBarView headerSearchView = headerView.searchBar;
        if (headerSearchView == null) {
            return;
        }

        final View searchField = headerSearchView.searchField;
        // Refused while search is closed or while overlay children are consuming events.
        if (searchField == null || !isSearchOpen() || overlayWindow.childViewsConsumeEvents) {
            return;
        }

        headerView.searchBar.setSearchFieldFocus(false);
        feedView.setVisibility(View.VISIBLE);
        menuWindow.setBottomPadding(0, true);
        overlayWindow.dismiss(
                animated ? 350 : 0,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    // menuWindow and webFragment are cleared only when the dismiss animation ends,
                    // so isSearchOpen stays true until then.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        webFragment = null;
                        menuWindow = null;

                        headerView.searchBar.searchField.setText("");

                        IComponentHost componentHost = host;
                        if (componentHost != null) {
                            componentHost.setTitle("");
                        }

                        headerView.setControlsVisible(true, 350);
                        // Quick links are shown here regardless of feature load status, unlike the
                        // other paths that check isFeatureLoaded.
                        quickLinksView.setShown(true, 350);
                        feedView.updateErrorBanner(true);
                        updateOffsets();
                        headerView.searchBar.setSelectedPerson(selectedPerson);
                        headerView.setEpicLogoAltTextForFunFacts(shouldShowFunFacts());

                        // Accessibility focus returns to the search label in the header.
                        AccessibilityUtil.requestAccessibilityFocus(headerView.searchBar.searchLabel);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                },
                350
        );
    }

    @Override
    public void onOnboardingComplete(boolean showOnboardingScreen) {
        refreshHomePageApi();

        final UserContext ctx = getUserContext();
        if (ctx != null && ctx.getPersonList() != null) {
            // A user with proxy subjects moves from onboarding to the proxy splash screen;
            // otherwise the first person is selected and the page finishes as if a splash had
            // ended.
            if (ctx.hasProxySubjects()) {
                if (onboardingView != null) {
                    rootLayout.removeView(onboardingView);
                    onboardingView = null;
                }

                proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                rootLayout.addView(proxySplashView, new FrameLayout.LayoutParams(-1, -1));
                headerView.setSplashMode(true, false);
                proxySplashView.bind(getUserContext(), this);
            } else {
                onPersonChanged(ctx.getPersonList().get(0));
                onSplashScreenFinished();
            }
        }
    }

    @Override
    public void onHeaderLayoutChanged() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        layoutQuickLinks(displayMetrics);

        if (isSearchOpen()) {
            // The open search window is resized to the root height minus the top bar.
            FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(-1, rootLayout.getHeight() - headerView.getTopBarHeight());
            menuWindow.setLayoutParams(menuParams);
        }
    }

    @Override
    public void onQuickLinksExpansionChanged(boolean fullyExpanded, int expandedOffset) {
        // Expanding animates the shared margin from 0 to expandedOffset and collapsing goes back,
        // over 300 ms; for example expanding to 400 moves the feed margin from 0 to 400.
        final int fromValue = fullyExpanded ? 0 : expandedOffset;
        final int toValue = fullyExpanded ? expandedOffset : 0;

        final ViewGroup.MarginLayoutParams quickParams = (ViewGroup.MarginLayoutParams) quickLinksView.getLayoutParams();
        final ViewGroup.MarginLayoutParams feedParams = (ViewGroup.MarginLayoutParams) feedView.getLayoutParams();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(fromValue, toValue);
        valueAnimator.addUpdateListener(animator -> applyQuickLinksOffset(quickParams, feedParams, animator));
        valueAnimator.setDuration(300);
        valueAnimator.start();

        if (!fullyExpanded) {
            feedView.updateErrorBanner(true);
            quickLinksView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            feedView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            return;
        }

        // When fully expanded the error banner is hidden and both the quick links and the feed,
        // with their descendants, are hidden from accessibility services; collapsing restores
        // them.
        feedView.updateErrorBanner(false);
        quickLinksView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        feedView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    public void runSearch(String query, MyChartWebViewFragment.OnAsyncActionCompleteListener onComplete) {
        SearchBarView headerSearchView = headerView.searchBar;
        if (headerSearchView == null) {
            return;
        }

        // With search closed it is opened first; a non-blank query is stored as RESULTS so
        // resumePendingSearch runs it after the page loads.
        if (!isSearchOpen()) {
            openSearch();
            searchState = StringUtils.isNullOrWhiteSpace(query)
                    ? SearchState.NONE
                    : SearchState.RESULTS;
        } else if (StringUtils.isNullOrWhiteSpace(query)) {
            headerSearchView.setSearchFieldFocus(true);
        } else {
            headerSearchView.setSearchFieldFocus(false);

            if (webFragment != null) {
                // The query is escaped for a single-quoted string and passed to the page's search
                // script, which reports back through onComplete.
                String killKeyboardScript = String.format("window.EpicPx.MobileIntegration.runMobileSearch('%s');", escapeJs(query));
                webFragment.evaluateJavascript(killKeyboardScript, onComplete);
            }

            searchState = SearchState.RESULTS;
        }
    }

    @Override
    public void onHeaderCollapsed() {
    }

    @Override
    public void onQuickLinksHeightChanged(float yOffset) {
        if (yOffset > 0.0f) {
            // A positive sheet offset expands the header to that offset plus four spacing units;
            // for example 400 + 4 × 16 = 464 px.
            headerView.expandTo((int) yOffset + (LayoutUtil.getSpacing(getContext()) * 4), true);
        }

        // The expanded offset is the larger of the sheet offset plus the top bar and the header's
        // expanded height; for example max(400 + 200, 500) = 600.
        feedView.setFullyExpandedOffset(Math.max((int) yOffset + headerView.getTopBarHeight(), headerView.getExpandedHeight()));
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled in priority order: person menu, search, header, then onboarding, which
        // swallows back.
        if (menuOpen) {
            dismissPersonMenu();
            return true;
        }

        if (isSearchOpen()) {
            closeSearch(true);
            return true;
        }

        if (headerView.handleBackPressed()) {
            return true;
        }

        if (onboardingView != null) {
            return true;
        }

        IApplicationComponentAPI appApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // When the application API does not handle back itself, the task moves to the background
        // instead of leaving the home page; false comes back only when the API is missing or has
        // handled it.
        if (appApi != null && !appApi.isBackNavigationHandled()) {
            requireActivity().moveTaskToBack(true);
            return true;
        }

        return false;
    }

    @Override
    public void openDeepLink(Context context, IPEPerson person, String link, String fhirAlertOrgId) {
        // A null person means the selected person, whose identifier becomes WprId.
        IPEPerson targetPerson = person == null ? selectedPerson : person;
        IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkApi != null) {
            Map<DeepLinkParam, String> originalParams = new HashMap<>();
            originalParams.put(DeepLinkParam.WprId, targetPerson.getIdentifier());
            // The remote organization id is added only when it is non-blank.
            if (!StringUtils.isNullOrWhiteSpace(fhirAlertOrgId)) {
                originalParams.put(DeepLinkParam.RemoteOrgId, fhirAlertOrgId);
            }

            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);
            options.add(DeepLinkOption.AwaitSecurity);

            if (StringUtils.contains(link, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString(), Boolean.TRUE)) {
                // The app review link warns the user first and launches only once the alert is confirmed.
                IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (applicationAPI == null) {
                    return;
                }

                // The warning joins three localized paragraphs with blank lines, naming the app
                // store and the app name.
                String warningMsg = getResources().getString(R.string.wp_app_review_warning_message_p1, getResources().getString(R.string.wp_app_review_android_store_name));
                warningMsg += "\n\n";
                warningMsg += getResources().getString(R.string.wp_app_review_warning_message_p2, applicationAPI.getAppName(context));
                warningMsg += "\n\n";
                warningMsg += getResources().getString(R.string.wp_app_review_warning_message_p3);

                AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.makeAlert(
                        context,
                        null,
                        getResources().getString(R.string.wp_core_generic_warning),
                        warningMsg,
                        Boolean.FALSE);

                dialogFragment.setOkButtonListener(context, (dialog, which) -> launchAfterWarning(deepLinkApi, link, originalParams, options, dialog, which));

                // The context is cast to AppCompatActivity to show the dialog, so callers must
                // pass an activity.
                AppCompatActivity activity = (AppCompatActivity) context;
                dialogFragment.show(activity.getSupportFragmentManager(), null);

                return;
            }

            IDeepLink deepLink = deepLinkApi.parseDeepLink(link);
            deepLink.addParams(originalParams);
            deepLink.setOptions(options);
            // The request code comes from resolveRequestCode, and onActivityResult matches the
            // same codes.
            deepLinkApi.handleDeepLink(getActivity(), deepLink, resolveRequestCode(deepLink), this);
        }
    }

    private static Integer resolveRequestCode(IDeepLink deepLink) {
        // The URL is lower-cased before matching. Health Connect settings map to 7783, battery
        // saver or app settings to 1500, and anything else to null.
        String lowerCaseUrl = deepLink.getUrl().toLowerCase();
        if (lowerCaseUrl.contains(DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS.getFeatureString())) {
            return 7783;
        }

        if (lowerCaseUrl.contains(DeepLinkFeatureIdentifier.BATTERY_SAVER_SETTINGS.getFeatureString())
                || lowerCaseUrl.contains(DeepLinkFeatureIdentifier.APP_SETTINGS.getFeatureString())) {
            return 1500;
        }

        return null;
    }

    private void refreshQuickLinks(Context context) {
        // If quick-link menus are not in SUCCESS, the feed is marked not ready and a forced reload
        // is requested; the home page API is asked to refresh in every case.
        if (menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS && getUserContext() != null) {
            feedView.setReadyForDisplay(false);
            menusModel.getQuickLinkMenus(requireContext(), getUserContext(), true);
        }

        IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (api != null) {
            api.refreshHomePage(context);
        }
    }

    private void onProxyLostAccess(DialogInterface dialogInterface, int id) {
        // The picker is preferred when menus are not loading, the feed is ready and the header
        // actually opens it.
        if (menusModel.getLoadingStatus() != LiveModel.LoadingStatus.LOADING
                && feedView.getReadyForDisplay()
                && headerView.openPersonPicker()) {
            return;
        }

        UserContext userContext = getUserContext();
        if (userContext == null) {
            return;
        }

        List<IPEPerson> personList = userContext.getPersonList();
        if (personList == null || personList.isEmpty()) {
            return;
        }

        // Otherwise the first person in the list is chosen and onSplashScreenFinished shows the
        // header, quick links and feed again, which showLostAccessDialog had hidden.
        onPersonChanged(personList.get(0));
        onSplashScreenFinished();
    }

    @Override
    public void onPersonChanged(final IPEPerson person) {
        onPersonSelected(person);
        headerView.setSelectedPerson(person);
        quickLinksView.setSelectedPerson(person);

        if (!headerView.isPersonPickerOpen()) {
            // Quick links stay shown only if they were already visible and the new person's
            // features are loaded; this path never makes hidden quick links visible.
            quickLinksView.setShown(quickLinksView.getVisibility() == View.VISIBLE && isFeatureLoaded(), 300);
        }

        if (personMenu != null) {
            personMenu.refresh();
        }
    }

    @Override
    public void showOverlay(int direction, Animation.AnimationListener animationListener, boolean fillAfter) {
        overlayWindow.show(direction, animationListener, fillAfter);
    }

    @Override
    public void onCollapseChanged(final float offset) {
        // While the menu is open and the sheet is fully collapsed, further progress updates are
        // ignored, so sheetOffset stays at 1.0.
        if (menuOpen && sheetOffset == 1.0f) {
            return;
        }

        sheetOffset = offset;

        quickLinksView.setScrollProgress(offset);
        headerView.setScrollProgress(offset);
    }

    @Override
    public void onFeedRefreshRequested() {
        // Quick links are reloaded only when the feed model reports it needs a refresh; the feed
        // is hidden in both cases.
        if (feedModel.needsRefresh()) {
            refreshQuickLinks(getContext());
        }
        feedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFeedScrolled() {
    }

    @Override
    public void onPersonPickerClosed(boolean forceOpen) {
        // forceOpen animates over 300 ms; otherwise controls come back at once.
        headerView.setControlsVisible(true, forceOpen ? 300 : 0);
        quickLinksView.setSelectedPerson(selectedPerson);

        // A menu hidden by onPersonPickerOpening is reopened for the newly picked person in place
        // of the quick links.
        if (pendingMenuOpen) {
            showPersonMenu();
            pendingMenuOpen = false;
        } else {
            quickLinksView.setShown(isFeatureLoaded(), forceOpen ? 300 : 0);
        }

        // Releases any layout suppression left on the feed.
        feedView.getRecyclerView().suppressLayout(false);
        updateOffsets();
    }

    @Override
    public boolean shouldShowFunFacts() {
        UserContext userContext = getUserContext();
        // The organization checks run only when a user context and organization exist; without
        // them the result rests on the remaining conditions.
        if (userContext != null && userContext.getOrganization() != null) {
            IPEOrganization organization = userContext.getOrganization();

            if (!organization.isFeatureAvailable(SupportedFeature.MYCHART_EPIC_FUN_FACTS)) {
                return false;
            }

            if (organization.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
                return false;
            }
        }

        IApplicationComponentAPI appApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (appApi != null && appApi.isFunFactsSuppressed()) {
            return false;
        }

        // Fun facts also need a compact layout, menus not loading, a ready feed, an empty overlay
        // window not consuming events, a closed person menu and loaded features.
        return LayoutUtil.isCompactLayout()
                && menusModel.getLoadingStatus() != LiveModel.LoadingStatus.LOADING
                && feedView.getReadyForDisplay()
                && !overlayWindow.childViewsConsumeEvents
                && overlayWindow.getChildCount() <= 0
                && !menuOpen
                && isFeatureLoaded();
    }

    @Override
    public void dismissPersonMenu() {
        // Drops the menu view and shows quick links again.
        hidePersonMenu(true, true);
    }

    @Override
    public void onSplashScreenFinished() {
        // Both overlay views are removed, since this also ends onboarding through
        // onOnboardingComplete and onProxyLostAccess.
        if (proxySplashView != null) {
            rootLayout.removeView(proxySplashView);
            proxySplashView = null;
        }

        if (onboardingView != null) {
            rootLayout.removeView(onboardingView);
            onboardingView = null;
        }

        // overlayHandled is set before updateReadyState so the feed can become ready, and before
        // notifyHostReady.
        overlayHandled = true;
        updateReadyState();
        notifyHostReady();

        headerView.setVisibility(View.VISIBLE);
        headerView.setSplashMode(false, true);
        quickLinkContainer.setVisibility(View.VISIBLE);
        feedView.setVisibility(View.VISIBLE);

        if (AccessibilityUtil.isTalkBackEnabled(requireContext())) {
            headerView.focusHeaderForAccessibility();
        }
    }

    @Override
    public boolean isSearchOpen() {
        // True from openSearch until the end of closeSearch's dismiss animation.
        return menuWindow != null;
    }

    @Override
    public void addOverlayContent(ViewGroup viewGroup, FrameLayout.LayoutParams layoutParams) {
        overlayWindow.addContent(viewGroup, layoutParams);
    }

    @Override
    public boolean onPersonPickerOpening() {
        // Opening the picker is refused while menus load, before the feed is ready or while the
        // overlay consumes events.
        if (menusModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING
                || !feedView.getReadyForDisplay()
                || overlayWindow.childViewsConsumeEvents) {
            return false;
        }

        // An open person menu is hidden but kept, and marked to reopen when the picker closes.
        if (menuOpen) {
            pendingMenuOpen = true;
            hidePersonMenu(false, false);
        }

        // Search is closed without animation; closeSearch returns at once if it is not open.
        closeSearch(false);

        headerView.setControlsVisible(false, 0);
        quickLinksView.setShown(false, 0);
        return true;
    }

    @Override
    public void setOverlayBackgroundClickListener(View.OnClickListener onClickListener, int alpha) {
        overlayWindow.setOnBackgroundClickListener(onClickListener, alpha);
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        // The search window's bottom padding rule is refreshed, treating TalkBack or a busy
        // overlay the same way.
        if (menuWindow != null) {
            menuWindow.setBottomPadding(null, enabled || overlayWindow.childViewsConsumeEvents);
        }

        headerView.setTalkBackEnabled(enabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        FragmentActivity activity = getActivity();

        if (myChartRefApi != null && activity != null) {
            // Sync state is set to false when the activity is created and to true when a settings
            // screen opened by resolveRequestCode returns.
            myChartRefApi.updateSyncState(activity, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two codes from resolveRequestCode are handled here; others go only to the
        // superclass.
        if (requestCode == 7783 || requestCode == 1500) {
            IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            FragmentActivity activity = getActivity();

            if (myChartRefApi != null && activity != null) {
                myChartRefApi.updateSyncState(activity, true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required; attaching to any other context throws.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("MainViewFragment requires a component host");
        }

        host = (IComponentHost) context;
        // Title and loaded flag are reset so notifyHostReady reports the first load of this
        // instance.
        host.setTitle("");
        host.setHomePageLoaded(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // LayoutUtil gets the new display metrics before anything is laid out again.
        LayoutUtil.setDisplayMetrics(displayMetrics);

        // Views are looked up again only if their fields are null.
        if (feedView == null) {
            feedView = rootLayout.findViewById(R.id.wp_feed);
        }

        if (headerView == null) {
            headerView = rootLayout.findViewById(R.id.wp_header);
        }

        if (quickLinksView == null) {
            quickLinksView = rootLayout.findViewById(R.id.wp_quicklinks);
        }

        layoutQuickLinks(displayMetrics);

        // When setFunFactShown(false) returns false, a one-shot layout listener scrolls the feed
        // to the top and resets its adapter after the next layout, then removes itself.
        if (!headerView.setFunFactShown(false)) {
            feedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                boolean handled = false;

                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (!handled) {
                        handled = true;
                        feedView.scrollToTop();
                        feedView.resetAdapter();
                    }
                    feedView.removeOnLayoutChangeListener(this);
                }
            });
        }

        headerView.setEpicLogoAltTextForFunFacts(shouldShowFunFacts());
        // A configuration change always closes the person menu and collapses the fun fact.
        dismissPersonMenu();
        headerView.setFunFactExpanded(false);

        if (proxySplashView != null) {
            proxySplashView.updateLayout();
        }

        if (isSearchOpen()) {
            FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(-1, rootLayout.getWidth() - headerView.getTopBarHeight());
            menuWindow.setLayoutParams(menuParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Receivers and the accessibility listener are registered before the authentication check,
        // so they exist whenever an activity does; onDestroy removes them.
        BroadcastManager.registerReceiver(activity, preferencesReceiver, "com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED");
        BroadcastManager.registerReceiver(activity, accessReceiver, "patientAccessesUpdated");
        BroadcastManager.registerReceiver(activity, welcomeWizardReceiver, "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED");

        AccessibilityManager accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.addAccessibilityStateChangeListener(this);

        final IPETheme theme = PEThemeProvider.getCurrentTheme();
        if (getActivity() instanceof AppCompatActivity && theme != null) {
            SystemBarsUtils.setStatusBarColor((AppCompatActivity) getActivity(), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        }

        IApplicationComponentAPI appApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Not fully authenticated, or no user context: models stay null and no person is chosen.
        if (appApi != null && !appApi.isFullyAuthenticated()) {
            return;
        }

        UserContext userContext = getUserContext();
        if (userContext == null) {
            return;
        }

        IPEPerson preservedPerson = null;

        // Restores whether the overlay was handled before recreation.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("HomePageFragment_Overlay_Handle")) {
            overlayHandled = savedInstanceState.getBoolean("HomePageFragment_Overlay_Handle");
        }

        // Restore selected person after rotation or recreation.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("HomePageFragment_Overlay_Handle")
                && userContext.getPersonList() != null) {
            // The saved identifier is matched against the current person list; no match leaves
            // preservedPerson null.
            String savedPersonId = savedInstanceState.getString("HomePageFragment_Saved_Person");
            for (IPEPerson person : userContext.getPersonList()) {
                if (person.getIdentifier().equals(savedPersonId)) {
                    preservedPerson = person;
                    break;
                }
            }
        }

        Observer menusObserver = createMenusObserver();
        feedModel = new ViewModelProvider(activity).get(FeedLiveModel.class);
        feedModel.getSubjects(activity, userContext)
                .observe(this, feedItems -> {
                    onFeedLoaded((List) feedItems);
                });

        menusModel = new ViewModelProvider(activity).get(MenusLiveModel.class);
        // Menus are started here without an observer; only quick-link menus drive onMenusLoaded.
        menusModel.getMenus(activity, userContext);
        menusModel.getQuickLinkMenus(activity, userContext).observe(this, menusObserver);

        // With exactly one person the fallback selection is treated as audited, so switchPatient
        // runs.
        boolean shouldForceSelection = (userContext.getPersonList() != null)
                && (userContext.getPersonList().size() == 1);

        // Person priority: the person from before recreation, then the preset person (only with no
        // overlay and none handled), then the stored saved person, then the first person in the
        // list, which must be non-empty.
        if (preservedPerson != null) {
            selectPerson(preservedPerson, true);
        } else if (!overlayHandled
                && getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE
                && getPresetPerson() != null) {
            selectPerson(getPresetPerson(), true);
        } else if (SelectedPersonStore.getSavedPerson(userContext) != null) {
            selectPerson(SelectedPersonStore.getSavedPerson(userContext), true);
        } else {
            selectPerson(userContext.getPersonList().get(0), shouldForceSelection);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.wp_hmp_main, container, false);
        contentLayout = rootLayout.findViewById(R.id.wp_content);

        feedView = rootLayout.findViewById(R.id.wp_feed);
        quickLinksView = rootLayout.findViewById(R.id.wp_quicklinks);
        quickLinkContainer = rootLayout.findViewById(R.id.wp_quicklink_container);
        headerView = rootLayout.findViewById(R.id.wp_header);
        overlayWindow = rootLayout.findViewById(R.id.wp_overlay_window);
        menuContainer = rootLayout.findViewById(R.id.wp_menu_content);
        blurHolder = rootLayout.findViewById(R.id.wp_blur_holder);

        // The root stays invisible until the first insets arrive and setupContent has run.
        rootLayout.setVisibility(View.INVISIBLE);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                HomePageFragment.this.onApplyWindowInsets(windowInsets, view);
                // Insets are passed on unconsumed so child views still receive them.
                return windowInsets;
            }
        });

        if (getActivity() != null && getActivity().getWindow() != null) {
            // Reentering shared elements reuse a copy of the window's exit transition.
            getActivity().getWindow().setSharedElementReenterTransition(getActivity().getWindow().getSharedElementExitTransition().clone());
        }

        ViewCompat.setAccessibilityDelegate(headerView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Accessibility traversal goes header, then quick links, then feed.
                info.setTraversalBefore(quickLinksView);
            }
        });

        ViewCompat.setAccessibilityDelegate(quickLinksView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setTraversalBefore(feedView);
            }
        });

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are removed only if an activity is still attached.
        Optional.ofNullable(getActivity()).ifPresent(this::unregisterReceivers);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (host != null) {
            host.setNavigationBarVisible(false);
        }

        if (feedView != null) {
            // Snaps the feed to the nearest edge on return.
            feedView.snapToNearestEdge();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys are read back in onCreate; selectedPerson must be non-null here.
        savedInstanceState.putBoolean("HomePageFragment_Overlay_Handle", overlayHandled);
        savedInstanceState.putString("HomePageFragment_Saved_Person", selectedPerson.getIdentifier());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The loader runs in the view lifecycle's coroutine scope, so its work is cancelled when
        // the view is destroyed.
        AuxiliaryLoader.load(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), requireContext());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat windowInsets, View view) {
        // Insets are stored first, since setupContent and layoutQuickLinks read heights from
        // LayoutUtil.
        LayoutUtil.setWindowInsets(windowInsets);

        if (!layoutDone) {
            layoutDone = true;
            rootLayout.setVisibility(View.VISIBLE);
            setupContent();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        layoutQuickLinks(displayMetrics);

        final androidx.core.graphics.Insets allBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The root takes the bottom system bar inset; content and the quick-link container take
        // the side insets.
        rootLayout.setPadding(0, 0, 0, allBarInsets.bottom);
        contentLayout.setPadding(allBarInsets.left, 0, allBarInsets.right, 0);
        headerView.setWindowInsets(windowInsets);
        quickLinkContainer.setPadding(allBarInsets.left, 0, allBarInsets.right, 0);

        if (!SystemBarsUtils.isEdgeToEdgeEnabled()) {
            final androidx.core.graphics.Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // Without edge-to-edge, the keyboard inset includes the bottom bar inset that
            // rootLayout already pads. Only the difference is added to the menu. For example, a
            // 900 px keyboard inset over a 48 px bar gives an 852 px bottom margin, and with the
            // keyboard closed the difference would be negative, so the margin is kept at 0.
            final int additionalPaddingNeededForKeyboard = Math.max(0, imeInsets.bottom - allBarInsets.bottom);
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
            lp.bottomMargin = additionalPaddingNeededForKeyboard;
            menuContainer.setLayoutParams(lp);

            if (isSearchOpen()) {
                // With search open its window gets the same keyboard padding, treating TalkBack or
                // a busy overlay the same way.
                menuWindow.setBottomPadding(additionalPaddingNeededForKeyboard, AccessibilityUtil.isTalkBackEnabled(getContext()) || overlayWindow.childViewsConsumeEvents);
            }
        }

        if (proxySplashView != null) {
            proxySplashView.updateLayout();
        }

        if (onboardingView != null && !SystemBarsUtils.isEdgeToEdgeEnabled()) {
            // Without edge-to-edge, onboarding is pushed below the top padding from LayoutUtil.
            onboardingView.setPadding(0, LayoutUtil.getTopPadding(getContext()), 0, 0);
        }

        if (feedView != null) {
            feedView.onWindowInsetsChanged();
        }
    }

    @Override
    public void onFunFactRequested() {
        // Feed layout stays suppressed while the fun fact shows, until resumeFeedLayout or the
        // idle path below releases it.
        feedView.getRecyclerView().suppressLayout(true);
        LinearLayoutManager feedLayoutManager = (LinearLayoutManager) Objects.requireNonNull(feedView.getRecyclerView().getLayoutManager());

        // At the top the fun fact shows at once; otherwise a one-shot scroll listener waits for
        // scrolling to settle.
        if (feedLayoutManager.findFirstVisibleItemPosition() == 0) {
            headerView.showFunFact();
        } else {
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Once scrolling to the top settles, show the fun fact or release the feed layout.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (shouldShowFunFacts()) {
                            headerView.showFunFact();
                        } else {
                            feedView.getRecyclerView().suppressLayout(false);
                        }
                        feedView.getRecyclerView().removeOnScrollListener(this);
                    }

                }
            };

            feedView.getRecyclerView().addOnScrollListener(scrollListener);
            scrollFeedToTop();
        }
    }

    @Override
    public void scrollFeedToTop() {
        feedView.scrollToTop();
    }

    @Override
    public void setOverlayBlurSource(View view, View.OnClickListener onClickListener) {
        overlayWindow.setBlurSource(view, onClickListener);
    }

    @Override
    public boolean isOverlayBusy() {
        return overlayWindow.childViewsConsumeEvents;
    }

    @Override
    public boolean isHomePage() {
        return true;
    }

    @Override
    public void onMenuItemSelected(Context context, IPEPerson subjectPerson, FeatureMenuItem destination) {
        // Feed refresh and person-switch actions are handled before any launch URI is read.
        if (destination instanceof FeedActionButtonsControl.RefreshAction) {
            refreshQuickLinks(context);
            return;
        } else if (destination instanceof FeedActionButtonsControl.SwitchPersonAction) {
            headerView.openPersonPicker();
            return;
        }

        // The built-in menu item toggles the person menu; any other item tells an existing person
        // menu that an item was launched.
        if (destination.getLaunchUri().equalsIgnoreCase(BuiltInMenuItems.getMenuItem(getContext()).getLaunchUri())) {
            showPersonMenu();
            return;
        } else if (personMenu != null) {
            personMenu.onItemLaunched(true);
        }

        if (destination.getLaunchUri().equalsIgnoreCase(BuiltInMenuItems.getSwitchOrganizationItem(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().
                    getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null && getContext() != null) {
                applicationComponentAPI.switchOrganization(getContext());
            }
            return;
        }

        if (destination.getLaunchUri().equalsIgnoreCase(BuiltInMenuItems.getLinkAccountItem(getContext()).getLaunchUri())) {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().
                    getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null && getContext() != null) {
                applicationComponentAPI.switchOrganization(getContext());
            }
            return;
        }

        // The linked feature item is ignored until the person's features and the menus have both
        // loaded.
        if (destination.getLaunchUri().equalsIgnoreCase(BuiltInMenuItems.getLinkedFeatureItem().getLaunchUri())) {
            if (!isFeatureLoaded() || menusModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
                return;
            }
        }

        if (getUserContext() != null && subjectPerson instanceof IPEPatient) {
            // A Now launch item for a patient opens the Now fragment in a new workflow after
            // switching to that patient; if the fragment or API is missing it falls through to the
            // deep link below.
            if (destination instanceof MyChartNowFeedCell.LaunchItem) {
                MyChartNowFeedCell.LaunchItem myChartNowDestination = (MyChartNowFeedCell.LaunchItem) destination;

                PatientContext patCtx = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) subjectPerson);
                IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

                if (myChartNowAPI != null) {
                    Fragment nowFragment = myChartNowAPI.getMyChartNowFragment(patCtx, "", true);

                    if (nowFragment != null) {
                        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                        if (appAPI != null) {
                            appAPI.switchPatient(context, subjectPerson);
                        }

                        host.launchComponentFragment(nowFragment, NavigationType.NEW_WORKFLOW, myChartNowDestination.getTitle());
                        return;
                    }
                }
            }
        }

        // A null subject means the selected person, whose identifier becomes WprId.
        if (subjectPerson == null) {
            subjectPerson = selectedPerson;
        }

        IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkApi != null) {
            Map<DeepLinkParam, String> params = new HashMap<>();
            params.put(DeepLinkParam.WprId, subjectPerson.getIdentifier());
            Set<DeepLinkOption> options = new HashSet<>();
            options.add(DeepLinkOption.SwitchPersonContext);
            options.add(DeepLinkOption.AwaitSecurity);

            deepLinkApi.launchDeepLink(getActivity(), destination.getLaunchUri(), params, options);
        }
    }

    @Override
    public void openSearch() {
        // An existing page not on search-as-you-type, or one showing results, is sent back and
        // marked SAYT; this runs before the already-open check.
        if (webFragment != null) {
            Uri webURI = webFragment.getCurrentUri();
            if ((webURI != null && !webURI.toString().contains("search-as-you-type"))
                    || (searchState == SearchState.RESULTS)) {
                // Navigate to search-as-you-type
                webFragment.evaluateJavascript("window.EpicPx.MobileIntegration.navigateToSayt();", null);
                searchState = SearchState.SAYT;
            }
        }

        if (headerView.searchBar == null) {
            return;
        }

        // Opening twice, or while overlay children consume events, does nothing.
        if (isSearchOpen() || overlayWindow.childViewsConsumeEvents) {
            return;
        }

        // Failed features show a connection-error toast naming the person and leave search closed.
        if (selectedPerson.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            headerView.searchBar.setSearchFieldFocus(false);
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_home_remote_proxies_connection_error, selectedPerson.getNickname()), Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = getContext();
        OrganizationContext orgContext = getUserContext();
        if (context == null || orgContext == null || orgContext.getOrganization() == null) {
            return;
        }

        // searchReset is cleared so only a failure during this opening closes it again.
        searchReset = false;
        searchState = SearchState.NONE;
        headerView.setFunFactExpanded(false);
        headerView.setEpicLogoAltTextForFunFacts(false);
        menuWindow = new SearchWindow(context, orgContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // The window fills the root below the top bar; for example a 2000 px root and a 200 px top
        // bar give 1800 px.
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(-1, rootLayout.getHeight() - headerView.getTopBarHeight());
        overlayWindow.addContent(menuWindow, menuParams);

        // Loading starts before the window animates in, so a failure during loading sets
        // searchReset.
        loadSearchWebView();

        ViewCompat.setAccessibilityDelegate(menuWindow, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Screen readers reach the search content after the header's cancel button.
                info.setTraversalAfter(headerView.searchBar.cancelButton);
            }
        });

        overlayWindow.setBlurSource(getContentView(), null);

        headerView.setControlsVisible(false, 300);
        quickLinksView.setShown(false, 300);

        feedView.setVisibility(View.INVISIBLE);
        feedView.updateErrorBanner(false);

        overlayWindow.show(500, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (LayoutUtil.getWindowInsets() != null) {
                    // Once shown, the window's bottom padding follows the stored system bar inset.
                    menuWindow.setBottomPadding(LayoutUtil.getWindowInsets().getInsets(WindowInsetsCompat.Type.systemBars()).bottom, AccessibilityUtil.isTalkBackEnabled(getContext()));
                }

                // A close asked for while the window was animating in is carried out now.
                if (searchReset) {
                    closeSearch(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }, true);

        headerView.searchBar.setSelectedPerson(selectedPerson);
    }

    @Override
    public void setOverlayConsumesEvents(boolean childViewsConsumeEvents) {
        // Consulted by closeSearch, openSearch, onPersonPickerOpening and shouldShowFunFacts,
        // which all hold back while it is true.
        overlayWindow.childViewsConsumeEvents = childViewsConsumeEvents;
    }

    @Override
    public void runSearchQuery(String newText, MyChartWebViewFragment.OnAsyncActionCompleteListener listener) {
        if (webFragment == null) {
            return;
        }

        String runSearchScriptFormat = "window.EpicPx.MobileIntegration.onMobileSearchQueryChanged('%s', %s);";
        // The escaped text and the current time in milliseconds are passed to the page's
        // query-changed script.
        String runSearchScript = String.format(runSearchScriptFormat, escapeJs(newText), System.currentTimeMillis());
        webFragment.evaluateJavascript(runSearchScript, listener);
    }

    @Override
    public void onSearchLoadFailed() {
        // searchReset lets openSearch's show animation close the window if this closeSearch call
        // is refused during the opening.
        searchReset = true;
        closeSearch(false);
    }

    @Override
    public void dismissOverlay(int transitionDirection, Animation.AnimationListener listener, int durationMs) {
        overlayWindow.dismiss(transitionDirection, listener, durationMs);
    }
}
