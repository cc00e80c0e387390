/*
 * Sets up the library for the whole process and holds its process-wide state. initialize creates
 * the single manager, and its init registers the feature component APIs with ComponentAPIProvider,
 * starts the preference, timer, server and cache services, and reads the preference-key strings
 * from resources. It also registers activity lifecycle callbacks that apply the screenshot and
 * custom-server settings, rebind the idle-timeout listener, attach the arrival receiver and carry
 * out a pending logout. Static fields hold the app identifier, server and redirect URLs, and flags
 * that static helpers use to pick the web-service URL, main-activity intent, privacy policy URL
 * and link domains. Two receivers handle appointment-arrival and community-update broadcasts.
 * initialize must run before anything else, because the keys stay null and getMyChartManager
 * throws until it has.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.authentication.login.utilities.ObjectUtils;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.checklist.ChecklistComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartweb.cache.WebCachableResource;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.friendsandfamily.FriendsAndFamilyComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.messaging.MessagingComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mydocuments.MyDocumentsComponentAPI;
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI;
import com.brivitra.patientengagement.preventivecare.PreventiveCareComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.requests.RequestsComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.upcomingorders.UpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.visits.VisitsComponentAPI;
import com.brivitra.patientengagement.workflowstep.WorkflowStepComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.listeners.IWPMonitoredAppointmentArrivalListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;
import epic.mychart.android.library.community.CommunityUpdateManager;
import epic.mychart.android.library.community.CommunityUpdateStatus;
import epic.mychart.android.library.community.GetCommunityUpdateStatusResponse;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.deeplink.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkUtil;
import epic.mychart.android.library.general.PatientData;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.SessionTimer;
import epic.mychart.android.library.utilities.CacheService;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomizationUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.IntentLauncher;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PersistentStorageComponentAPI;
import epic.mychart.android.library.utilities.Preferences;
import epic.mychart.android.library.utilities.StringMatchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The static members work through the one instance stored in sMyChartManager; the instance members
 * hold the screenshot and custom-server state that the lifecycle callbacks read and write.
 */
public class MyChartManager {

    // region Keys for Shared Preferences
    public static  String sPrefKeyCustomServerSwitch;
    /**
     * Every sPrefKey field is null until init fills it from string resources. Static checks such
     * as isAppReviewModeEnabled pass these fields straight to Preferences, so calling them before
     * initialize hands Preferences a null key.
     */
    public static  String sPrefKeyAppReviewMode;
    public static  String sPrefKeyDemoMode;
    public static  String sPrefKeySaveUsernameDisabledSwitch;
    public static  String sPrefKeyCustomServerUrl;
    /**
     * Assigned later in init than the other keys, just before the web view cache is configured,
     * because only that step reads it.
     */
    public static String sPrefKeyEnableWebViewCacheKey;
    public static String sPrefKeyPhoneBook;
    public static  String sPrefKeyHealthDataSyncingLogs;
    public static String sPrefKeyHealthConnect;
    public static String sPrefKeyAllowAllLocales;
    // endregion
    public static String sPrefKeyEnableSearch;
    public static String sPrefKeyUseLegacyAuthentication;
    public static String sPrefKeyDisableLoggingOfMismatchedResponses;

    /**
     * Default app identifier. setApplicationVariables assigns it for the package name it checks,
     * getAppId returns it in app review or customization mode, and isBrandedApp compares
     * appIdentifier against it.
     */
    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";
    public static final String EPIC_PRIVACY_POLICY_URL = "https://privacy.example/privacypolicies/mobile-policy-patient";
    /**
     * Domains returned by getUniversalLinkDomains for unbranded apps in an internal environment;
     * the single default domain below is used otherwise.
     */
    private static final List<String> alternateUniversalLinkDomains = List.of("alt-links.example", "f.alt-links.example", "d.alt-links.example");
    private static final List<String> defaultUniversalLinkDomains = List.of("links.example");
    /**
     * Empty until setApplicationVariables runs. While it is empty, isBrandedApp returns true
     * because "" differs from the default identifier.
     */
    private static String appIdentifier = "";

    /**
     * The setters turn null into "", so serverUrl and redirectToHomeUrl are never null once set;
     * getUrlForWebServices prefers a non-empty redirect over the server URL.
     */
    private static String serverUrl = "";
    private static String redirectToHomeUrl = "";
    private static String applicationKey = "";
    /**
     * Written only by setOrganization and returned unchanged by getOrganization.
     */
    private static WebServer organization;
    /**
     * Set once in init; it makes getPrivacyPolicyURL return null, isStartupComplete return true,
     * and the logout-button and toolbar checks read branding booleans.
     */
    private static boolean selfSubmittedApp;

    /**
     * When set to true, the application will be logged out the next time an activity is resumed.
     */
    private static boolean shouldLogoutOnResume = false;
    /**
     * Becomes true after the first activity creation has loaded the saved screenshot preference,
     * so later creations keep the in-memory value instead of reading storage again.
     */
    private boolean screenshotPrefApplied;
    /**
     * In-memory screenshot flag that every resumed activity applies through IntentLauncher.
     */
    private boolean screenshotEnabled;
    /**
     * Starts false, so the first setCustomServerEnabled(false) returns early and neither writes a
     * preference nor broadcasts.
     */
    private boolean customServerEnabled;

    /**
     * Keeps repeated init calls on the same instance from adding a second set of lifecycle
     * callbacks.
     */
    private boolean callbacksRegistered = false;

    /**
     * Both fields are null until init. getPrivacyPolicyURL, shouldEnableLogoutButton and
     * shouldHideToolBar dereference applicationContext without a check.
     */
    public static Context applicationContext;
    public static Application application;

    /**
     * Set only through markStartupComplete and never reset; isStartupComplete also returns true
     * for self-submitted apps.
     */
    private static boolean startupComplete = false;

    // region startup code

    /**
     * Initializes the MyChart Library. You MUST call this as early as possible in your Application object's
     * onCreate() method. If you fail to do so, calling other functions or classes in the library will
     * cause some component of the library to not work.
     *
     * // Example
     * public class MyApplication extends Application {
     *     @Override
     *     public void onCreate() {
     *         super.onCreate();
     *         MyChartManager.initialize(this);
     *     }
     * }{@code}
     *
     * @param application
     * @throws Exception If you try to call this twice, it will throw an exception.
     */
    public static void initialize(Application application) throws Exception {
        // The instance is stored before init runs. If init then throws, sMyChartManager is still
        // set, so a later initialize call hits this exception too.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }

        // From here on, getMyChartManager and the Internal static helpers can reach this instance.
        sMyChartManager = new MyChartManager();
        sMyChartManager.init(application);
    }

    /**
     * The single instance used by the static helpers; it is null until initialize and is not reset
     * anywhere in this class.
     */
    protected static MyChartManager sMyChartManager;

    /**
     * Initializes values for app.
     * @param application The application instance
     */
    public void init(final Application application) throws Exception {
        // The static application fields are written first so that anything init calls later can
        // reach the context.
        MyChartManager.application = application;
        applicationContext = application.getApplicationContext();

        // Register our components
        try {
            // One mcref object is registered under many keys below (bridging, appointment,
            // application, billing and others), so all of those keys share one object and its
            // state. An exception from any registration skips every registration after it; the
            // exception is only printed and init goes on.
            MyChartRefComponentAPI mcref = new MyChartRefComponentAPI();
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Medications, new MedicationsComponentAPI());
            // Bridging keys point at the same mcref instance as MyChartRef instead of at the
            // feature components registered above them.
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MedicationsBridging, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.QuestionnairesBridging, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Appointment, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TrackMyHealth, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResultDetail, mcref);

            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Education, new EducationComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappeningSoon, new HappeningSoonComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogether, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HealthSummaryBridging, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.PreventiveCare, new PreventiveCareComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyDocuments, new MyDocumentsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Questionnaires, new QuestionnairesComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Requests, new RequestsComponentAPI());
            // The lookup of the Application component later in init depends on this registration.
            // If an earlier registration throws, this line is skipped and init ends with the
            // configuration exception.
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkManager());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.UpcomingOrders, new UpcomingOrdersComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Messages, new MessagingComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.NativeMessages, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Billing, mcref);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, new OnboardingComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Visits, new VisitsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.WorkflowStep, new WorkflowStepComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Checklist, new ChecklistComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.FriendsAndFamily, new FriendsAndFamilyComponentAPI());

            // Registered last; nothing else in init looks up this key.
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.PersistentStorage, new PersistentStorageComponentAPI());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Runs before Preferences, SessionTimer, WebServer and CacheService are initialized below.
        PhonebookLoader.initialize(application);

        // Disable keep alive
        System.setProperty("http.keepAlive", "false");

        // True only when this manager object is also a WPAPIApplication. The object created by
        // initialize is a plain MyChartManager, so that path leaves the flag false.
        selfSubmittedApp = (this instanceof WPAPIApplication);

        // Apply branding stuff
        setApplicationVariables(application);

        // Setup preferences
        Preferences.initialize(application);

        //Initialize Timer
        SessionTimer.initialize(application);

        //Initialize WebServer
        WebServer.initialize(application);

        //Initialize CacheService
        CacheService.initialize(application);

        // Keys are read only after Preferences.initialize, and the reset calls and lifecycle
        // callbacks below use them, so this block has to stay ahead of those steps.
        sPrefKeyCustomServerSwitch = application.getString(R.string.wp_key_preferences_custom_server_switch);
        sPrefKeySaveUsernameDisabledSwitch = application.getString(R.string.wp_key_preferences_save_username_disabled_switch);
        sPrefKeyCustomServerUrl = application.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = application.getString(R.string.wp_key_preferences_custom_phone_book);
        sPrefKeyHealthDataSyncingLogs = application.getString(R.string.wp_key_preferences_health_data_debug_switch);
        sPrefKeyHealthConnect = application.getString(R.string.wp_key_preferences_health_connect_switch);
        sPrefKeyAllowAllLocales = application.getString(R.string.wp_key_preferences_allow_all_locales);
        // The app review and demo keys must be assigned before the resets below, or resetBoolean
        // would receive null.
        sPrefKeyAppReviewMode = application.getString(R.string.wp_key_preferences_app_review_mode_switch);
        sPrefKeyDemoMode = application.getString(R.string.wp_key_preferences_demo_mode_switch);
        sPrefKeyEnableSearch = application.getString(R.string.wp_key_preferences_enable_search);
        sPrefKeyUseLegacyAuthentication = application.getString(R.string.wp_preferences_use_legacy_authentication);
        sPrefKeyDisableLoggingOfMismatchedResponses = application.getString(R.string.wp_preferences_disable_logging_mismatched_responses);
        

        //Reset the app review and demo mode preferences.
        Preferences.resetBoolean(sPrefKeyAppReviewMode, false);
        // Together with the call above, this clears app review and demo mode on every init, so
        // neither lasts past a process restart. getAppId and both getUrlForWebServices overloads
        // depend on the app review flag.
        Preferences.resetBoolean(sPrefKeyDemoMode, false);

        //Setup arrival callback
        AppointmentLocationManager.setArrivalHandler(createArrivalCallback());

        //Enable broadcast receivers
        BroadcastManager.registerReceiverWithFilter(application, springboardReceiver, SpringboardBroadcastReceiver.getIntentFilter());
        // Links the instance-level communityUpdateReceiver to the community-data-updating action;
        // the springboard receiver registered just above uses its own intent filter.
        BroadcastManager.registerReceiverForAction(application, communityUpdateReceiver, "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_DATA_UPDATING");

        //Setup UserAgent with the app id as product token
        UserAgentProvider.getInstance().setProductName(getAppId());

        // The user agent product name set just above comes from getAppId, which already sees the
        // new appIdentifier and the reset app review flag.
        ServerDebugProvider.initialize(applicationContext);

        // Callbacks are registered on the Application, so they run for every activity in the
        // process, including ones outside this library.
        if (!callbacksRegistered) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    // Get default screenshot setting
                    if (!isScreenshotPrefApplied(MyChartManager.this)) {
                        // Look for the preference a key formatted by package name + "#screenshot"
                        boolean showScreenshots = Preferences.getBoolean(getScreenshotKeyFrom(MyChartManager.this, activity), false);
                        // Runs only for the first activity created. The saved value lives under
                        // the package name plus "#screenshot", for example
                        // "com.example.app#screenshot", and defaults to false.
                        // setScreenshotEnabledInternal writes it back and applies it to this
                        // activity.
                        setScreenshotEnabledInternal(activity, showScreenshots);
                        setScreenshotPrefApplied(MyChartManager.this, true);
                    }
                    // Read again on every activity creation. setCustomServerEnabled returns early
                    // when the value is unchanged, so a broadcast goes out only when the stored
                    // switch differs from the in-memory flag.
                    boolean sPrefKey = Preferences.getBoolean(sPrefKeyCustomServerSwitch, false);
                    setCustomServerEnabled(activity.getBaseContext(), sPrefKey);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Started and resumed both rebind the idle-timeout listener, so a timeout is
                    // handled by the activity that most recently came forward.
                    registerIdleTimeoutListener(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Update screenshot enabled state
                    IntentLauncher.setScreenshotsEnabled(activity, isScreenshotEnabledInternal());
                    // Reapplies the in-memory screenshot flag on each resume, so a change made in
                    // another activity takes effect here as well.
                    registerIdleTimeoutListener(activity);

                    // The arrival receiver is registered on each resume and unregistered on each
                    // pause, so arrival broadcasts start the check-in screen only while one of the
                    // app's activities is in the foreground.
                    BroadcastManager.registerReceiverForAction(
                            activity,
                            getArrivalReceiver(),
                            "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_LOCAL_ARRIVAL");

                    // Check if we need to log out
                    if (shouldLogoutOnResume()) {
                        // The flag is cleared before logout starts, so activities resumed during
                        // the logout flow do not trigger a second logout.
                        setShouldLogoutOnResume(false);
                        IntentLauncher.logout(activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Pausing the session timer on every activity pause depends on the next start
                    // or resume to bind a listener again.
                    SessionTimer.pause();
                    // Unregistering throws IllegalArgumentException when the receiver was never
                    // registered for this activity; that case is ignored.
                    try {
                        BroadcastManager.unregisterReceiver(activity, MyChartManager.getArrivalReceiver());
                    } catch (IllegalArgumentException e) {
                        // The arrival receiver was not registered yet.
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                // Builds a new listener bound to the given activity on each call. SessionTimer
                // always receives it, but IdleTimer only does while the session timer is not
                // running.
                private void registerIdleTimeoutListener(final Activity activity) {
                    IWPOnIdleTimeoutListener idleTimeoutListener = new IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            // The true argument is passed straight to
                            // IntentLauncher.handleIdleTimeout; its effect is decided there.
                            IntentLauncher.handleIdleTimeout(activity, true);
                        }

                        @Override
                        public void onIdleTimeoutComplete() {

                        }
                    };
                    // Each call replaces the previous listener, so an earlier activity's listener
                    // is no longer notified.
                    SessionTimer.setIdleTimeoutListener(idleTimeoutListener);
                    if (!SessionTimer.isRunning()) {
                        IdleTimer.setIdleTimeoutListener(idleTimeoutListener);
                    }
                }
            });
            // Set after registration, so a later init on this instance skips the block.
            callbacksRegistered = true;
        }

        // The key must be assigned before the cache flag is computed on the next lines.
        sPrefKeyEnableWebViewCacheKey = application.getString(R.string.wp_key_preferences_enable_webview_cache);
        // Null when the Application registration was skipped or failed; the cache flag below and
        // the configuration check after it both handle null.
        IApplicationComponentAPI applicationComponent = (IApplicationComponentAPI)ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The cache preference is only consulted in internal environments; otherwise the cache is always enabled
        boolean isEnableWebViewCache = applicationComponent != null && applicationComponent.isInternalEnvironment() ? Preferences.getBoolean(sPrefKeyEnableWebViewCacheKey, true) : true;
        // The ternary's condition is the whole && expression. If the component is null or not
        // internal, the flag is true; if internal with no stored preference, the default true
        // applies, so caching is off only when an internal environment has stored false.
        WebViewDeepCache.configure(Arrays.asList(WebCachableResource.Javascript, WebCachableResource.CSS, WebCachableResource.Bundle), 100000000, isEnableWebViewCache);

        // Both core components must be present; without them init throws a checked Exception,
        // which initialize passes on to the caller.
        IAuthenticationComponentHostingApplication authenticationComponentHostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (applicationComponent == null || authenticationComponentHostingApplication == null) {
            throw new Exception("Invalid MyChart Configuration. Unable to get core components.");
        }

        if (applicationComponent.shouldValidateLaunchScheme()) {
            String launchUri = applicationComponent.getLaunchScheme(application);
            if (launchUri == null || launchUri.isBlank()) {
                throw new Error("Invalid MyChart Configuration. Unable to get launch scheme.");
            } else if (launchUri.endsWith("://")) {
                throw new Error("Invalid MyChart Configuration. Launch scheme can not end with ://");
            } else if (launchUri.contains("epicmychart") || launchUri.contains("epichttp")) {
                throw new Error("Invalid MyChart Configuration. Launch scheme can not contain epicmychart or epichttp");
            }
        }


    }

    /**
     * Gets the launch intent for this application's package.
     */
    public static Intent getLaunchIntent(Context context) {
        // PackageManager returns null when the package has no launcher activity, and this method
        // passes that null on.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Gets unique app identifier for this MyChart application instance.
     * Format: <package name>-Android
     *
     * Example: For the Epic MyChart app "EpicMyChart-Android"
     */
    public static String getAppId() {
        // Always return the Epic MyChart product name when in App Review Mode or MyChart Customization is turned on.
        if (CustomizationUtil.isCustomizationEnabled() || isAppReviewModeEnabled()) {
            // In app review or customization mode the default identifier is returned whatever the
            // package is; otherwise the value set by setApplicationVariables is returned.
            return EPIC_MYCHART_APPID;
        }
        return appIdentifier;
    }

    /**
     * Returns the upper-cased branding MenuApplicationKey (applicable for branded apps)
     */
    public static String getApplicationKey() {
        // "" until setApplicationVariables finds a non-blank branding key; after that it holds the
        // upper-cased key.
        return applicationKey;
    }

    /**
     * Gets the name of the application running.
     * @return Name of the application
     * @param context
     */
    public static String getApplicationName(Context context) {
        // labelRes is the label's resource id from the manifest, which getString then resolves.
        int labelRes = context.getApplicationInfo().labelRes;
        return context.getString(labelRes);
    }

    /**
     * Returns the webservice url for the current selected server. This normally
     * should be the same as #getServerUrl() only when the URL is redirected
     * to a different server url, this will return that different url retrieved
     * from #setRedirectToHomeUrl()
     */
    public static String getUrlForWebServices() {
        if (isAppReviewModeEnabled()) {
            return EPIC_APP_REVIEW_SERVER_URL;
        }
        return !StringMatchUtils.isNullOrEmpty(redirectToHomeUrl) ? redirectToHomeUrl : serverUrl;
    }

    /**
     * Same order as the no-argument overload, except that a non-blank home URL on the patient data
     * comes between app review mode and the redirect URL.
     */
    public static String getUrlForWebServices(PatientData pd) {
        if (isAppReviewModeEnabled()) {
            return EPIC_APP_REVIEW_SERVER_URL;
        }
        if(null != pd && !StringUtils.isNullOrWhiteSpace(pd.getHomeUrl())) {
            return pd.getHomeUrl();
        }

        return !StringMatchUtils.isNullOrEmpty(redirectToHomeUrl) ? redirectToHomeUrl : serverUrl;
    }

    /**
     * Each broadcast helper does nothing for a null context and otherwise sends a local broadcast
     * with a fixed action string.
     */
    public static void broadcastAppReviewModeChanged(Context context) {
        if (context == null) {
            return;
        }

        BroadcastManager.sendLocalBroadcast(context, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_APP_REVIEW_MODE_CHANGED");
    }

    public static void broadcastCustomServerStatusChanged(Context context) {
        if (context == null) {
            return;
        }

        BroadcastManager.sendLocalBroadcast(context, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED");
    }

    public static void broadcastDemoModeChanged(Context context) {
        if (context == null) {
            return;
        }

        BroadcastManager.sendLocalBroadcast(context, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_DEMO_MODE_CHANGED");
    }

    public static void broadcastInternalPhonebookChanged(Context context) {
        // Null-safe wrapper: sendInternalPhonebookChanged runs only when a context is given.
        Optional.ofNullable(context).ifPresent(ctx -> sendInternalPhonebookChanged(ctx));
    }

    /// region -- Context Aware -- ///
    private String getScreenshotKey(Context context) {
        // Key under which the screenshot setting is stored; it is the same for every activity of
        // one package.
        return context.getPackageName() + "#screenshot";
    }

    public boolean isScreenshotEnabledInternal() {
        // Only the in-memory value; storage is read just once, in the first onActivityCreated.
        return screenshotEnabled;
    }

    /**
     * A public instance method, so a subclass can override it; getIdleTimeoutActivityClassInternal
     * calls it.
     */
    public Class getIdleTimeoutActivityClass() {
        return LoginActivity.class;
    }

    /**
     * Set whether or not screenshots may be done in the library.
     * @param activity - activity invoking this method
     * @param screenshotEnabled - enabled or not
     */
    public void setScreenshotEnabledInternal(Activity activity, boolean screenshotEnabled) {
        // Writes to three places: the in-memory flag, the stored preference under the package key,
        // and the activity's current window setting.
        this.screenshotEnabled = screenshotEnabled;
        Preferences.putBoolean(getScreenshotKey(activity), screenshotEnabled);
        IntentLauncher.setScreenshotsEnabled(activity, this.screenshotEnabled);
    }

    public boolean isCustomServerEnabled() {
        return customServerEnabled;
    }

    public void setCustomServerEnabled(Context context, boolean customServerEnabled) {
        // The early return skips the preference write and the broadcast when nothing changes.
        if (customServerEnabled == this.customServerEnabled) {
            return;
        }

        this.customServerEnabled = customServerEnabled;
        Preferences.putBoolean(sPrefKeyCustomServerSwitch, this.customServerEnabled);

        // The stored custom URL chooses the broadcast: a phonebook-type URL sends the
        // internal-phonebook action, and every other type, null included, sends the
        // custom-server-status action.
        String s = Preferences.getString(sPrefKeyCustomServerUrl);
        WebServer.CustomServerType customServerType = WebServer.getCustomServerType(s);
        if (customServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            broadcastInternalPhonebookChanged(context);
        } else {
            broadcastCustomServerStatusChanged(context);
        }
    }

    public String setCustomServerUrlValue(String customServerUrlValue) {
        // Returns whatever Preferences.putString returns; this class does not use that value.
        return Preferences.putString(sPrefKeyCustomServerUrl, customServerUrlValue);
    }

    public String getCustomServerUrlValue() {
        return Preferences.getString(sPrefKeyCustomServerUrl);
    }

    /// endregion /// Context Aware ///


    /// region -- Static Fields -- ///
    public static Intent getMainActivityIntentInternal(Context context) {
        // All static overloads end up in the five-argument form, with addTaskStack true and
        // default homepage overlay logic.
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, null);
    }

    public static Intent getMainActivityIntentInternal(Context context, IHomePageComponentAPI.HomepageOverlayType homepageOverlayType, IPEPerson patientContext) {
        return getMainActivityIntentInternal(context, true, homepageOverlayType, patientContext, null);
    }

    public static Intent getMainActivityIntentInternal(Context context, boolean addTaskStack, IHomePageComponentAPI.HomepageOverlayType homepageOverlayType, IPEPerson patientContext, IDeepLink deepLink) {
        Intent mainActivityIntent;
        // Falls back to a plain MainActivity intent when the library is not initialized
        // (getMyChartManager throws) or when the instance method throws.
        try {
            MyChartManager myChartManager = getMyChartManager();
            mainActivityIntent = myChartManager.getMainActivityIntent(context, addTaskStack, homepageOverlayType, patientContext, deepLink);
        } catch (Exception e) {
            // Default to put out normal main activity
            e.printStackTrace();
            mainActivityIntent = new Intent(context, MainActivity.class);
        }

        return mainActivityIntent;
    }

    public static Intent getMainActivityIntentInternal(Context context, IWPDeepLink deepLink) {
        // The public deep-link type is converted with DeepLinkUtil.toDeepLink before delegation.
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, DeepLinkUtil.toDeepLink(deepLink));
    }

    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null, deepLink);
    }

    /**
     * Convenience overload for subclasses; it passes no deep link, so the result comes from the
     * homepage branches.
     */
    protected Intent getMainActivityIntent(Context context, boolean addTaskStack, IPEPerson patientContext) {
        return getMainActivityIntent(context, addTaskStack, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, patientContext, null);
    }

    protected Intent getMainActivityIntent(Context context, boolean addTaskStack, IHomePageComponentAPI.HomepageOverlayType homepageOverlayType, IPEPerson patientContext, IDeepLink deepLink) {
        // A non-null deep link wins, and addTaskStack, the overlay type and the patient are
        // ignored.
        if (deepLink != null) {
            Intent intent = new Intent(context, DeepLinkHomeActivity.class);
            intent.putExtra(DeepLinkHomeActivity.EXTRA_DEEP_LINK, deepLink);
            return intent;
        } else {
            // Branches in order: both central features available opens the central fragment
            // whatever addTaskStack is; otherwise addTaskStack with allowed homepage access opens
            // the overlay; any other case, a null component or a null user context included, gives
            // MainActivity.
            IHomePageComponentAPI homepageComponent = (IHomePageComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            UserContext userContext = ContextProvider.getInstance().getUserContext(
                    WebServer.currentServer, PersonProvider.getInstance());
            if (homepageComponent != null && userContext != null &&
                    userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) &&
                    userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1)) {
                return ComponentActivity.makeIntent(context, homepageComponent.createMyChartCentralFragment(userContext, patientContext));
            } else if (addTaskStack && homepageComponent != null && userContext != null && homepageComponent.checkHomePageAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.makeIntent(context, homepageComponent.createHomepageOverlay(userContext, homepageOverlayType, patientContext));
            } else {
                return new Intent(context, MainActivity.class);
            }
        }
    }

    /**
     * Any exception, including the one thrown before initialize, gives LoginActivity, which is
     * also the value the base getIdleTimeoutActivityClass returns.
     */
    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal() {
        Class<? extends Activity> idleTimeoutActivityClass;
        try {
            MyChartManager myChartManager = getMyChartManager();
            idleTimeoutActivityClass = myChartManager.getIdleTimeoutActivityClass();
        } catch (Exception e) {
            // Default to the login activity
            e.printStackTrace();
            idleTimeoutActivityClass = LoginActivity.class;
        }

        return idleTimeoutActivityClass;
    }

    /**
     * The checked exception makes every caller deal with use before initialize; the Internal
     * helpers catch it and fall back to defaults.
     */
    public static MyChartManager getMyChartManager() throws Exception {
        if (sMyChartManager == null) {
            throw new Exception("You must initialize the MyChart Library.");
        }
        return sMyChartManager;
    }

    /**
     * Null until setOrganization is called.
     */
    public static WebServer getOrganization() {
        return organization;
    }

    /**
     * Gets the current app's Privacy Policy URL. If the app is self submitted, this may be null.
     */
    public static String getPrivacyPolicyURL() {
        // Order of checks: self-submitted gives null; branded but not self-submitted gives the
        // branding resource; any other case, the default identifier, gives the fixed policy URL.
        if (isSelfSubmittedApp()) {
            return null;
        }
        if (isEpicSubmittedApp()) {
            return applicationContext.getResources().getString(R.string.Branding_Privacy_Policy_URL);
        }
        return EPIC_PRIVACY_POLICY_URL;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Branded apps read the branding string array, or get an empty list before init sets the
     * context. Unbranded apps get the alternate list in an internal environment and the default
     * list otherwise, including when the component is null.
     */
    public static List<String> getUniversalLinkDomains() {
        if (isBrandedApp()) {
            if (applicationContext == null) {
                return Collections.emptyList();
            }

            return List.of(applicationContext.getResources().getStringArray(R.array.Branding_Universal_Link_Domain));
        } else {
            IApplicationComponentAPI component = (IApplicationComponentAPI)ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            return component != null && component.isInternalEnvironment() ? alternateUniversalLinkDomains : defaultUniversalLinkDomains;
        }
    }

    public static boolean isAppInForeground() {
        // STARTED and RESUMED both count as foreground for the process as a whole, so a visible
        // but paused activity still counts.
        Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        return state == Lifecycle.State.STARTED || state == Lifecycle.State.RESUMED;
    }

    public static boolean isAppReviewModeEnabled() {
        return Preferences.isEnabled(sPrefKeyAppReviewMode);
    }

    public static boolean isBrandedApp() {
        // True whenever appIdentifier differs from the default id, including while it is still ""
        // before init.
        return !EPIC_MYCHART_APPID.equals(appIdentifier);
    }

    public static boolean isDemoModeEnabled() {
        return Preferences.isEnabled(sPrefKeyDemoMode);
    }

    public static boolean isSaveUsernameDisabled() {
        return Preferences.isEnabled(sPrefKeySaveUsernameDisabledSwitch);
    }

    @Keep
    public static boolean isEpicSubmittedApp() {
        // True only for a branded app whose manager is not self-submitted.
        return !isSelfSubmittedApp() && isBrandedApp();
    }

    public static boolean isSelfSubmittedApp() {
        return selfSubmittedApp;
    }

    /**
     * @return True if {@link #markStartupComplete} has been called or the app is self submitted. False otherwise.
     */
    public static boolean isStartupComplete() {
        // Self-submitted apps count as started even if markStartupComplete was never called.
        return startupComplete || isSelfSubmittedApp();
    }

    public static void logoutOnResume() {
        // The flag is read and cleared by the next onActivityResumed, which then logs out.
        shouldLogoutOnResume = true;
    }

    private static void sendInternalPhonebookChanged(Context context) {
        // Reached only through broadcastInternalPhonebookChanged, which drops null contexts first.
        BroadcastManager.sendLocalBroadcast(context, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED");
    }

    public static void markStartupComplete() {
        // One-way switch; nothing in this class sets it back to false.
        startupComplete = true;
    }

    public static void setApplicationVariables(Context context) {
        // Application Identifier determination.
        String packageName = context.getPackageName();
        // Only the package name checked here maps to the default identifier. Any other package
        // gets "-Android" appended, so "com.example.clinic" becomes "com.example.clinic-Android".
        if (packageName.equals("epic.mychart.android")) {
            appIdentifier = EPIC_MYCHART_APPID;
        } else {
            appIdentifier = packageName + "-Android";
        }

        // Application key, if we have one.
        String applicationKey = context.getResources().getString(R.string.Branding_MenuApplicationKey);
        // A blank or missing branding key leaves the previous applicationKey unchanged, which is
        // "" on first init; a key "abc" is stored as "ABC" using the default locale.
        if (!StringUtils.isNullOrWhiteSpace(applicationKey)) {
            MyChartManager.applicationKey = applicationKey.toUpperCase();
        }
    }

    public static void setOrganization(WebServer org) {
        // Stored as given, null included.
        organization = org;
    }

    /**
     * When an user sign in to a server, user might be redirected to a
     * different server. This sets the server url redirection. The url
     * redirection is cleared when #setServerUrl is called.
     *
     * @param homeUrl the server url to redirect to
     */
    public static void setRedirectToHomeUrl(String homeUrl) {
        // Null is stored as "", which getUrlForWebServices treats as no redirect.
        redirectToHomeUrl = ObjectUtils.defaultIfNull(homeUrl, "");
    }

    /**
     * Sets the current server's url.
     *
     * @param serverUrl The server url
     */
    public static void setServerUrl(String serverUrl) {
        // Setting the server also clears the redirect, so setRedirectToHomeUrl has to be called
        // after setServerUrl for the redirect to survive.
        MyChartManager.serverUrl = ObjectUtils.defaultIfNull(serverUrl, "");
        clearRedirectToHomeUrl();
    }

    /**
     * Whether the logout button should be enabled. Always true unless the app is self submitted.
     */
    public static boolean shouldEnableLogoutButton() {
        // Apps that are not self-submitted always show the logout button; self-submitted apps read
        // the branding boolean, which needs applicationContext to be set.
        if (!isSelfSubmittedApp()) {
            return true;
        }
        return applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    /**
     * Whether the toolbar should be hidden. Only self submitted apps without the Epic logo hide it.
     */
    public static boolean shouldHideToolBar() {
        // Apps that are not self-submitted never hide the toolbar; self-submitted apps hide it
        // when the branding boolean for the logo is false.
        if (!isSelfSubmittedApp()) {
            return false;
        }
        return !applicationContext.getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    /// endregion /// Static Fields ///

    /// region -- Static Access For Internal Use -- ///
    static boolean isScreenshotPrefApplied(MyChartManager mm) { return mm.screenshotPrefApplied; }
    /**
     * Package-level static accessors let the anonymous lifecycle callback reach the instance's
     * private screenshot state by passing MyChartManager.this.
     */
    static void setScreenshotPrefApplied(MyChartManager mm, boolean screenshotPrefApplied) {
        mm.screenshotPrefApplied = screenshotPrefApplied;
    }
    static String getScreenshotKeyFrom(MyChartManager mm, android.content.Context context) {
        return mm.getScreenshotKey(context);
    }


    /**
     * Static pair for the logout-on-resume flag, used by onActivityResumed.
     */
    static boolean shouldLogoutOnResume() {
        return shouldLogoutOnResume;
    }

    static void setShouldLogoutOnResume(boolean shouldLogoutOnResume) {
        MyChartManager.shouldLogoutOnResume = shouldLogoutOnResume;
    }

    private static void clearRedirectToHomeUrl() {
        // Called only from setServerUrl.
        redirectToHomeUrl = "";
    }

    /**
     * Receiver for arrival broadcast.
     * Starts the arrival activity for the monitored appointment.
     */
    private static final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        // One static receiver is shared by every activity. It is registered on resume and
        // unregistered on pause, so only the resumed activity receives arrivals.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignore the broadcast when the user is logged out.
            if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
                return;
            }

            // Ignore broadcasts without an action.
            if (StringMatchUtils.isNullOrEmpty(intent.getAction())) {
                return;
            }

            // The appointment travels as a string extra; a null or empty value stops handling
            // before any parsing.
            String serializedAppointment = intent.getStringExtra("AppointmentLocationManager#EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT");
            if (StringMatchUtils.isNullOrEmpty(serializedAppointment)) {
                return;
            }
            // The appointment is rebuilt from the serialized string, and its self-arrival
            // mechanism decides the two booleans below.
            final MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(serializedAppointment);
            WPAPIAppointmentSelfArrivalMechanism selfArrivalMechanism = appointment.getSelfArrivalMechanism();
            // GEOLOCATION gives isBluetooth false and isOtherMechanism false; BLUETOOTH_BEACONS
            // gives true and false; any other mechanism gives false and true.
            boolean isBluetooth = selfArrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
            boolean isOtherMechanism = selfArrivalMechanism != WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION && !isBluetooth;

            Intent generatedViewerIntent = AppointmentLocationManager.createCheckInIntentWithAppointment(context,
                    appointment.getCsn(),
                    appointment.getDisplayTime(),
                    appointment.getPatient(),
                    isBluetooth,
                    isOtherMechanism,
                    true,
                    appointment);

            // A null intent from the location manager ends handling without starting anything.
            if (generatedViewerIntent == null) {
                return;
            }

            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context passed to the
            // receiver is not an Activity.
            generatedViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(generatedViewerIntent);
        }
    };

    /**
     * Returns the shared static receiver so that resume and pause register and unregister the same
     * object.
     */
    static BroadcastReceiver getArrivalReceiver() {
        return arrivalReceiver;
    }

    /**
     * Used in place of every stored server URL while app review mode is enabled.
     */
    public static final String EPIC_APP_REVIEW_SERVER_URL = "https://app-review.example/Interconnect-mobilecur/WCF/Epic.MyChartMobile/MyChartMobile.svc/rest";
    public static final String EPIC_APP_REVIEW_WEBSITE_NAME = "MOBILECUR";
    /**
     * The base class returns null, which makes createArrivalCallback return no handler; a subclass
     * returns a listener to receive arrivals.
     */
    protected IWPMonitoredAppointmentArrivalListener getAppointmentArrivalListener() {
        return null;
    }

    /**
     * A null appointment is ignored; otherwise the listener is looked up again on each call and
     * told about the arrival.
     */
    private void notifyAppointmentArrived(Context c, MonitoredForArrivalAppointment appointment) {
        if (appointment == null) {
            return;
        }
        IWPMonitoredAppointmentArrivalListener listener = getAppointmentArrivalListener();
        listener.didArriveForMonitoredAppointment(c, appointment);
    }

    private AppointmentLocationManager.ArrivalHandler createArrivalCallback() {
        // The listener is checked once, when init runs, so only a subclass returning a listener at
        // that point gets a handler; otherwise null is passed to setArrivalHandler.
        return getAppointmentArrivalListener() == null ? null : this::notifyAppointmentArrived;
    }

    /**
     * Instance receiver registered in init for the community-data-updating action; it turns the
     * reported statuses into counts, names, notifications and a follow-up poll.
     */
    private final BroadcastReceiver communityUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a user is already logged out
            if (WebServer.currentServer == null || PersonProvider.getCurrentPerson() == null) {
                // A missing server or person ends handling with no state change.
                return;
            }
            // A bundle whose update-status flag is false counts as a failed update: every known
            // community is set to false and the update manager is reset with status and code -1. A
            // null bundle skips this branch.
            Bundle bundle = intent.getBundleExtra("CommunityUtil#EXTRA_COMMUNITY_DATA_UPDATE_RESULT");
            if (bundle != null && !bundle.getBoolean("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_STATUS")) {
                List<String> communityIdsList = CommunityUtil.getCommunityIds(context);
                for (String id: communityIdsList) {
                    CommunityUtil.setCommunityStatus(context, Boolean.FALSE, id, "");
                }
                CommunityUpdateManager.getInstance().setStatus(context, -1);
                CommunityUpdateManager.getInstance().setStatusCode("-1");
                CommunityUpdateManager.getInstance().reset();
                return;
            }
            // Stays null when the bundle is missing, and then the loop below is skipped, so only
            // the refresh, the notification and the polling steps run.
            GetCommunityUpdateStatusResponse communityUpdateStatusResponse = null;
            if (bundle != null) {
                communityUpdateStatusResponse = (GetCommunityUpdateStatusResponse) bundle.getSerializable("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_RESPONSE");
            }

            // The per-patient preferences are named after the patient id; they map a community id
            // to the provider name shown in the notification.
            String patientId = CommunityUtil.getCurrentPatientId();
            if (patientId == null) {
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences(patientId, Context.MODE_PRIVATE);

            // The single-name fields keep only the last matching community, while the
            // StringBuilders collect every name, each followed by a comma.
            int addedStatusCount = 0, removedStatusCount = 0, unchangedStatusCount = 0;
            String addedCommunityName = "", removedCommunityName = "",  unchangedCommunityName = "", providerName = "", notificationText = "";
            StringBuilder addedCommunityNames = new StringBuilder(), removedCommunityNames = new StringBuilder();
            List<String> existingCommunityIds = CommunityUtil.getCommunityIds(context);
            List<String> statusList = new ArrayList<>();
            // Set when a removed community was not among the existing ones; no notification is shown then
            boolean notificationSent = false;
            // Status 1 means added and -1 removed; each is counted only when its id has not been
            // processed yet. Status 0 (unchanged) is counted every time. For example, statuses [1
            // for A, 1 for B, 0 for C] give added count 2, addedCommunityName "B" and
            // addedCommunityNames "A,B,".
            if (communityUpdateStatusResponse != null) {
                for (CommunityUpdateStatus status : communityUpdateStatusResponse.getStatuses()) {
                    if (status.getStatus() == 1) {
                        if(!CommunityUpdateManager.getInstance().isProcessed(status.getId())) {
                            addedStatusCount++;
                            addedCommunityName = status.getName();
                            notificationText = status.getMessage();
                            // Provider name and message are overwritten for each added community,
                            // so the notification uses the last one's values.
                            providerName = sharedPreferences.getString(status.getId(), "");
                            CommunityUtil.setCommunityStatus(context, Boolean.FALSE, status.getId(), "");
                            addedCommunityNames.append(addedCommunityName).append(",");
                            statusList.add(status.getId());
                        }
                    } else if (status.getStatus() == -1) {
                        if(!CommunityUpdateManager.getInstance().isProcessed(status.getId())) {
                            removedStatusCount++;
                            removedCommunityName = status.getName();
                            if (!existingCommunityIds.contains(status.getId())) {
                                notificationSent = true;
                            }
                            CommunityUtil.setCommunityStatus(context, Boolean.FALSE, status.getId(), "");
                            removedCommunityNames.append(removedCommunityName).append(",");
                            statusList.add(status.getId());
                        }
                    } else if (status.getStatus() == 0) {
                        unchangedStatusCount++;
                        unchangedCommunityName = status.getName();
                        if (!existingCommunityIds.contains(status.getId())) {
                            // An unchanged community that is not already among the stored ids is
                            // set to true; those already stored are left as they are.
                            CommunityUtil.setCommunityStatus(context, Boolean.TRUE, status.getId(), "");
                        }
                    }
                }
            }

            // remove the trailing comma
            if (addedCommunityNames.length() > 0) {
                // Removes the trailing comma, so "A,B," becomes "A,B"; an empty builder is left
                // alone.
                addedCommunityNames.deleteCharAt(addedCommunityNames.length() - 1);
            }
            if (removedCommunityNames.length() > 0) {
                removedCommunityNames.deleteCharAt(removedCommunityNames.length() - 1);
            }

            // send broadcast to tile view
            CommunityUtil.sendRefreshInfo(context, new CommunityDataSourceRefreshView.CommunityDataRefreshInfo(addedStatusCount, addedCommunityName, removedStatusCount, removedCommunityName, unchangedStatusCount, unchangedCommunityName, CommunityUtil.getRefreshState()));
            if (!notificationSent) {
                // In the foreground the change goes through CommunityUtil; otherwise a system
                // notification is built with the brand name, the person's nickname, the last
                // message and the last provider name.
                if (isAppInForeground()) {
                    CommunityUtil.notifyCommunityChanges(context, addedCommunityNames.toString(), removedCommunityNames.toString());

                } else {
                    NotificationUtil.showCommunityUpdateNotification(context, WebServer.currentServer.getMyChartBrandName(), addedCommunityNames.toString(),
                            removedCommunityNames.toString(), PersonProvider.getCurrentPerson().getNickname(), notificationText, providerName);

                }
            } else {
                // Clearing the list keeps these ids from being marked processed below, so the same
                // statuses are handled again on a later update.
                statusList.clear();
            }

            // The community ids are read again after the status writes above, so the poll decision
            // uses the updated set.
            List<String> updatedMessagesCommunitiesList = CommunityUtil.getCommunityIds(context);
            CommunityUpdateManager.getInstance().setProcessed(statusList);
            if (updatedMessagesCommunitiesList.size() > 0) {
                // The Handler posts to the looper of the thread running onReceive; after 5000 ms
                // the status is set to 0 and another update check starts, which repeats while any
                // community ids remain.
                new Handler().postDelayed(() -> {
                    CommunityUpdateManager.getInstance().setStatus(context, 0);
                    CommunityUpdateManager.checkForUpdates(context);
                }, 5000);
            } else {
                // With no community ids left, polling stops and the manager is reset with status
                // and code -1, as in the failed-update branch.
                CommunityUpdateManager.getInstance().setStatus(context, -1);
                CommunityUpdateManager.getInstance().setStatusCode("-1");
                CommunityUpdateManager.getInstance().reset();
            }
        }
    };

    /**
     * Instance receiver registered in init with SpringboardBroadcastReceiver's own intent filter.
     */
    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();
}
