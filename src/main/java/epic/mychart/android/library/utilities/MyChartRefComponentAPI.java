/*
 * Implements a large set of component interfaces on one object by forwarding each call to the
 * library's static helpers and singletons: preference stores, the selected web server, the person
 * provider, the phonebook loader, the login-method helper and the intent launchers. Most answers
 * depend on process-wide state, chiefly WebServer.currentServer and PersonProvider.getInstance(),
 * so results change with whether a server is selected and a user is signed in. Access checks
 * return a ComponentAccessResult, and several intent factories run the matching check first,
 * returning null unless it yields ACCESS_ALLOWED. Onboarding progress is kept as boolean
 * preferences that are written true once a step counts as seen, and later reads short-circuit on
 * them. Phonebook, disclosure and biometric flows report back through the listeners passed in.
 */
package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.ObjectUtils;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.component.ApplicationType;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.BiometricEnableHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper;
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowFragment;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.classes.WPAPIActivity;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.billing.BillingWebViewFragmentManager;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.BitmapDrawableOverlay;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.WebServerList;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.AuditEvent;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientData;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.general.theme.BrandedColorsMap;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.theme.LegacyThemeUtil;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.locales.LocaleSettingsHelper;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsFragment;
import epic.mychart.android.library.medications.MedicationsWebViewManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.PreloginHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.pushnotifications.DetailedPushManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.ProviderCardBuilder;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.timer.SessionTimer;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.webapp.WebAppHelper;

import java.security.KeyStoreException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The Reference Component implementation of the Shared Interfaces.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI,
        IQuestionnairesBridgingComponentAPI, IAppointmentComponentAPI,
        IHealthSummaryBridgingComponentAPI, ITestResultDetailComponentAPI, IMedicationsBridgingComponentAPI,
        IH2GManageMyAccountComponentAPI, IApplicationComponentAPI, IH2GOrgPopupComponentAPI,
        INativeMessagesComponentAPI, IBillingComponentAPI, IAuthenticationComponentHostingApplication {

    @Override
    public Context getAppContext() {
        // Returns the manager's static context field as is; unlike getApplication below there is
        // no null check, so a caller can receive null if that field was never set.
        return MyChartManager.applicationContext;
    }

    @Override
    public Application getApplication() {
        // The application is read once into a local so the null check and the returned value refer
        // to the same object.
        Application application = MyChartManager.application;
        // Fails fast with a NullPointerException here rather than handing null to a caller that
        // expects a non-null Application.
        Objects.requireNonNull(application);
        return application;
    }

    /**
     * Adapts a full phonebook response for listeners that only want the entry list; a null
     * response, which the error path of loadPhonebookEntries produces, is passed on as null rather
     * than dereferenced.
     */
    private static void notifyPhonebookLoaded(OnWebServiceCompleteListener listener, LoadPhonebookEntriesResponse response) {
        listener.onWebServiceComplete(response == null ? null : response.getPhonebookEntries());
    }

    @Override
    public void loadPhonebook(Context context, OnWebServiceCompleteListener listener) {
        // Goes through loadPhonebookEntries rather than the loader directly so the custom-server
        // entry added there also reaches this listener; the cast is needed because the completion
        // callback receives an untyped result.
        loadPhonebookEntries(context, response -> notifyPhonebookLoaded(listener, (LoadPhonebookEntriesResponse) response));
    }

    @Override
    public Drawable getSplashBackground() {
        // Resolves the drawable on each call from the application resources; the null theme
        // argument means no theme attributes are applied while inflating it.
        return ResourcesCompat.getDrawable(getAppContext().getResources(), R.drawable.branding_splash_background, null);
    }

    @Override
    public int getSplashLogo() {
        // Returns a resource ID for the caller to resolve, unlike getSplashBackground, which
        // returns an already loaded drawable.
        return R.drawable.branding_splash_logo;
    }

    @Override
    public int getLoginBanner() {
        return R.drawable.branding_login_banner;
    }

    @Override
    public void pendPostSignupDeepLink(Context context, String deepLinkURL) {
        PreloginHelper.pendPostSignupDeepLink(context, deepLinkURL);
    }

    /**
     * This getter and the five locale getters after it forward to this package's LocaleUtil
     * unchanged; no locale is cached in this object.
     */
    @Override
    public PELocale getCurrentLocale() {
        return LocaleUtil.getCurrentPELocale();
    }

    @Override
    public PELocale getFormatterLocale() {
        return LocaleUtil.getFormatterLocale();
    }

    @Override
    public PELocale getServerLocale() {
        return LocaleUtil.getServerLocale();
    }

    @Override
    public PELocale getCurrentLocaleOverride() {
        return LocaleUtil.getCurrentLocaleOverride();
    }

    @Override
    public PELocale getCurrencyFormatterLocale() {
        return LocaleUtil.getCurrencyFormatterLocale();
    }

    @Override
    public PELocale getCommandLocale() {
        return LocaleUtil.getCommandLocale();
    }

    @Override
    public String getLocaleSettingsDebugString(Context context, boolean showRegistryMetadata) {
        // The settings may not be available; in that case a fixed explanatory string is returned
        // instead of null, so callers that print the debug text never need a null check.
        LocaleSettings localeSettings = LocaleUtil.getCurrentLocaleSettingsForDebug();
        if (localeSettings != null) {
            return localeSettings.getDebugDescription(context, showRegistryMetadata);
        }

        return "Server locale settings not available";
    }

    @Override
    public Context getLocalizedContext(Context context) {
        // Uses the core LocaleUtil, written with its full package because a class with the same
        // simple name is used elsewhere in this file; the second argument is passed as null.
        return com.brivitra.patientengagement.core.utilities.LocaleUtil.wrapContext(context, null);
    }

    @Override
    public boolean isNativeMedicationsEnabled() {
        // Native medication screens are used only when both hold: the web medications flag is off
        // and the server reports the medications service. Either failing makes this false.
        return !WebAppHelper.isWebMedicationsEnabled(false)
                && PersonProvider.isServiceAvailable(EpicServicesAvailable2019.MO_MEDICATIONS);
    }

    @Override
    public boolean isOrderMonthWeekday() {
        return LocaleUtil.isOrderMonthWeekday();
    }

    @Override
    public void loadLegacyThemeForServer(IPEPhonebookEntry webServer, boolean customServerEnabled,
                                         String customServerUrl, IThemeListener listener) {
        LegacyThemeUtil.loadLegacyTheme(webServer, customServerEnabled, customServerUrl, listener);
    }

    @Override
    public boolean isPasscodeLoginFeatureAvailable() {
        return LoginMethodHelper.isPasscodeLoginFeatureAvailable();
    }

    @Override
    public boolean isSecondaryLoginFeatureAvailable() {
        return LoginMethodHelper.isSecondaryLoginFeatureAvailable();
    }

    @Override
    public boolean isBiometricLoginFeatureAvailable() {
        return LoginMethodHelper.isBiometricLoginFeatureAvailable();
    }

    @Override
    public String getApplicationKey() {
        return MyChartManager.getApplicationKey();
    }

    @Override
    public boolean isWebSessionToolOn() {
        // Reads index 0 of the tool-state array; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        return ToolTipManager.getToolStates()[0];
    }

    @Override
    public Fragment getMedicationsFragment() {
        // The web view is chosen only when the medications service is available and the person has
        // web access; if either fails, or no user context can be built, control falls through to
        // the native fragment.
        if (PersonProvider.isServiceAvailable(EpicServicesAvailable2019.MO_MEDICATIONS) &&
                PersonProvider.hasWebAccess(false)) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getInstance());
            // The patient context is built for the current patient index, so the web view opens on
            // whichever patient is currently selected.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, PersonProvider.getInstance(),
                    PersonProvider.getInstance().getPatientAt(PersonProvider.getCurrentPatientIndex()));
            // A null user context means the web view cannot be set up, so this falls back to the
            // native fragment instead of returning null.
            if (userContext != null) {
                // The string passed here sits in the same argument slot that buildWebViewArgs
                // calls activityTitle; no button is shown and the last flag is false, unlike the
                // billing fragment.
                return MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, "medslist",
                                null), new MedicationsWebViewManager(), null,
                        MyChartWebViewFragment.ButtonStyle.NONE, false);
            }
        }

        return MedicationsFragment.newInstance();
    }

    @Override
    public MyChartWebViewFragment getBillingFragment(Context context, PatientContext patientContext) {
        // The fixed string goes into the args' title slot; a null result from buildWebViewArgs
        // means no user context or no selected server.
        MyChartWebArgs args = buildWebViewArgs("accounts", patientContext,
                null);
        // Returns null instead of a fragment when there is no signed-in context, so callers must
        // handle a null fragment.
        if (args == null) {
            return null;
        }
        // The displayed title comes from the feature type's localized name, not from the string
        // passed to buildWebViewArgs; the close button and the true flag differ from the
        // medications web view.
        return MyChartWebViewFragment.newInstance(args,
                new BillingWebViewFragmentManager(), BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public Bundle getBillingBundle(Context context, String activityTitle, @Nullable List names) {
        // Passes a null patient context so buildWebViewArgs uses the current patient when a
        // patient is needed.
        return createBillingWebViewBundle(context, activityTitle, null, names);
    }

    @Override
    public boolean shouldHideEulaCheckbox() {
        // Non-branded apps always show the checkbox; only branded apps consult the resource flag.
        if (!isBrandedApp()) {
            return false;
        }
        return getApplication().getResources().getBoolean(R.bool.Branding_Hide_Eula_Checkbox);
    }

    @Override
    public Bundle getPatientEstimatesBundle(Context context, String activityTitle, PatientContext patientContext,
                     @Nullable List names) {
        // The caller's title goes into the web args while the bundle title comes from the feature
        // type's name, so the two can differ.
        MyChartWebArgs args = buildWebViewArgs(activityTitle, patientContext, names);
        // A null bundle means no user context or no server; callers must not launch with it.
        if (args == null) {
            return null;
        }
        BaseFeatureType featureType = BaseFeatureType.PATIENT_ESTIMATES;
        return createWebViewBundle(featureType.getName(context), args, featureType);
    }

    @Override
    public Intent getNewPasscodeIntent(Context context) {
        // Builds the intent for setting a new passcode; the extra added next marks the flow as
        // part of onboarding.
        Intent intent = PasscodeCapturedWorkflowFragment.createIntent(context,
                PasscodeCapturedWorkflowFragment.PasscodeSettingType.New);
        // This extra key is read by the receiving activity; without it the passcode screen would
        // treat the flow as ordinary settings use.
        intent.putExtra("PostLoginMyChartActivity#isOnboarding", true);
        return intent;
    }

    @Override
    public Intent getLocaleSettingsIntent(Context context, UserContext userContext) {
        // Written with its full package because androidx.activity.ComponentActivity is imported
        // under the same simple name.
        return epic.mychart.android.library.components.ComponentActivity.makeIntent(context,
                LocaleSettingsHelper.createFragment(userContext));
    }

    @Override
    public String getAccountIdForUsername(String username, Boolean shouldPopulateFromMyChartCentral) {
        // The provider singleton may be null before sign-in; the null check below guards all three
        // lookups.
        PersonProvider provider = PersonProvider.getInstance();
        // Only when the caller asks for the lookup and a provider exists is the provider
        // consulted; otherwise the saved mapping for the username is used.
        if (shouldPopulateFromMyChartCentral && (provider != null)) {
            // For proxy-only access, the first person in the patient data supplies the ID; an
            // empty list gives null rather than falling back to preferences.
            if (provider.isRestrictedToProxySubjectAccess()) {
                return provider.getPatientData().stream()
                        .findFirst()
                        .map(IPEPerson::getIdentifier)
                        .orElse(null);
            }
            else if (provider.isLaunchedForTheUserContext()) {
                // When launched for the user context, the provider's own account ID is used
                // directly.
                return provider.getAccountId();
            }
            else {
                // Otherwise the first patient marked as the context of the redeemed token wins; if
                // none is marked, control falls through to the saved mapping.
                for (MyChartPatient patient : provider.getPatientData()) {
                    if (patient.isContextForRedeemedOauthToken()) {
                        return patient.accountId;
                    }
                }
            }
        }
        // Fallback: the account ID saved for this username in preferences.
        return AppPreferences.getAccountIdForUsername(username);
    }

    @Override
    public boolean isBrandedApp() {
        return MyChartManager.isBrandedApp();
    }

    @Override
    public boolean isSelfSubmittedApp() {
        return MyChartManager.isSelfSubmittedApp();
    }

    @Override
    public boolean isEpicSubmittedApp() {
        return MyChartManager.isEpicSubmittedApp();
    }

    @Override
    public boolean isDemoModeEnabled() {
        return MyChartManager.isDemoModeEnabled();
    }

    @Override
    public void clearSavedData() {
        AppPreferences.clearSavedData();
    }

    @Override
    public boolean isCustomServerConfigured() {
        // Any custom server type other than none counts as configured.
        return WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_NONE;
    }

    @Override
    public List getAppIdentifiers() {
        // Builds the list in a fixed order: two constant identifiers, an optional third, then the
        // application key if present. Example: an app that is neither self-submitted nor of the
        // other submitted kind, with key "K", gives four entries ending in "K"; a self-submitted
        // app with a blank key gives only the two constants.
        List<String> appIdentifiers = new ArrayList<>();
        appIdentifiers.add("MYCHART");
        appIdentifiers.add("MYCHART ANDROID");

        // The Application component is fetched from the provider instead of calling this object's
        // own methods, so whichever object is registered under that key decides; it may be null if
        // none is registered.
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // The third identifier is added only when an application component exists and it is
        // neither of the two submitted kinds.
        if(applicationComponentAPI != null && !applicationComponentAPI.isSelfSubmittedApp() && !applicationComponentAPI.isEpicSubmittedApp()){
            appIdentifiers.add("MYCHART ANDROID MAIN APP ONLY");
        }

        // With no registered component the key is treated as null and skipped below.
        String clientIdentifier = applicationComponentAPI == null ? null : applicationComponentAPI.getApplicationKey();
        // Blank or whitespace-only keys are not added.
        if (!StringUtils.isNullOrWhiteSpace(clientIdentifier)) {
            appIdentifiers.add(clientIdentifier);
        }

        return appIdentifiers;
    }

    @Override
    public String getAppId() {
        // Branded apps report their own configured ID; any other app reports the fixed string "2".
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";
    }

    @Override
    public boolean isCustomServerEnabled() {
        try {
            // Exceptions from the manager lookup or the query are caught, and control falls to the
            // true return below.
            return MyChartManager.getMyChartManager().isCustomServerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // Assume there is a custom server set up.
        }
        return true;
    }

    @Override
    public boolean isHealthConnectAvailable() {
        return HealthConnectUtils.isHealthConnectEnabled(getAppContext());
    }

    @Override
    public boolean isHeadlessAuthDisabled() {
        // Reads a boolean preference whose key is held by the manager; an unset key reads as
        // false.
        return Preferences.getBoolean(
                MyChartManager.sPrefKeyUseLegacyAuthentication,
                false
        );
    }

    @Override
    public boolean isErrorLoggingForAuthDisabled() {
        // Same pattern as above with a different manager-held key; false when unset.
        return Preferences.getBoolean(
                MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses,
                false
        );
    }

    @Override
    public boolean isSaveUsernameDisabled() {
        return MyChartManager.isSaveUsernameDisabled();
    }

    @Override
    public boolean isDontRememberMeEnabled() {
        // Fixed answer; this implementation never reports the option as enabled.
        return false;
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return MyChartManager.getPrivacyPolicyURL();
    }

    @Override
    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    @Override
    public boolean shouldHideToolBar() {
        return MyChartManager.shouldHideToolBar();
    }

    @Override
    public String getLaunchScheme(Context context) {
        // A null context yields null instead of throwing, so callers must handle a null scheme.
        if (context != null) {
            return context.getResources().getString(R.string.Branding_Launch_Scheme);
        } else {
            return null;
        }
    }

    @Override
    public String getMonitoredAppointmentCsn(Context context) {
        // Looks up the appointment currently being monitored for arrival.
        MonitoredForArrivalAppointment monitoredAppointment = AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context);
        if (monitoredAppointment != null) {
            return monitoredAppointment.getCsn();
        }
        // Returns an empty string rather than null when nothing is monitored, so callers can use
        // the value without a null check.
        return "";
    }

    @Override
    public DialogFragment createDataSourceFragment(@Nullable List dataSets, @Nullable String title, boolean isExternalOrganization) {
        // The two middle flags are fixed at false and true here; only the external-organization
        // flag varies between this method and createExternalDataSourceFragment.
        return H2GDataSourceFragment.newInstance(dataSets, title, false, true, isExternalOrganization);
    }

    @Override
    public void logAudit(AuditUtil.LogType activity, AuditUtil.CommandActionType action, String encounterCsn, boolean logHowAttached) {
        // Wraps the four arguments in an audit event in the same order and hands it to the
        // launcher for logging.
        IntentLauncher.logAuditEvent(new AuditEvent(activity, action, encounterCsn, logHowAttached));
    }

    @Override
    public boolean hasUserViewedNotificationsOnboarding() {
        // With push permissions off there is nothing to onboard, so the step is recorded as seen
        // and reported done.
        if (!isPushPermissionsEnabled()) {
            setNotificationOnboardingViewed();
            return true;
        }

        // An empty notification permission group also counts as done; the second condition repeats
        // the check above and cannot be true at this point.
        if (PermissionGroup.NOTIFICATION.getPermissions().length == 0 || !isPushPermissionsEnabled()) {
            // Without notification permissions to ask for, treat the onboarding as viewed.
            setNotificationOnboardingViewed();
            return true;
        }

        // The preference key reads as "show prompt", but a stored true means the step was already
        // seen. If it is still false and the system already allows notifications, the step is
        // recorded as seen and true returned.
        if (!Preferences.getBoolean("Preference_Show_Notification_Prompt", false)
                && NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled()) {
            setNotificationOnboardingViewed();
            return true;
        } else {
            // Otherwise the stored flag is the answer; example: flag false and notifications
            // blocked gives false, so onboarding shows the notification page.
            return Preferences.getBoolean(
                    "Preference_Show_Notification_Prompt", false);
        }
    }

    /**
     * Public but not part of the interfaces; kept as a separate method so the push-permission
     * check is shared by the branches above.
     */
    public boolean isPushPermissionsEnabled() {
        return PushNotificationRegistrationHelper.arePushPermissionsEnabled();
    }

    @Override
    public void setNotificationOnboardingViewed() {
        // Writes true under the "show prompt" key, which the readers above treat as seen; nothing
        // in this object writes it back to false.
        Preferences.putBoolean(
                "Preference_Show_Notification_Prompt", true);
    }

    @Override
    public boolean hasUserViewedLocationOnboarding() {
        // The application context is used for the permission checks, so the result does not depend
        // on which screen calls this.
        Context context = getAppContext();
        // Either coarse or fine location being granted is enough to count the step as seen when
        // the flag is not yet set; otherwise the stored flag decides.
        if (!Preferences.getBoolean("Preference_Show_Location_Prompt", false)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            // If any location permission is already granted, consider onboarding done.
            setLocationOnboardingViewed();
            return true;
        } else {
            // With no permission granted this returns the stored flag, which stays false until
            // setLocationOnboardingViewed runs.
            return Preferences.getBoolean("Preference_Show_Location_Prompt", false);
        }
    }

    @Override
    public void setLocationOnboardingViewed() {
        Preferences.putBoolean("Preference_Show_Location_Prompt", true);
    }

    @Override
    public boolean hasUserViewedAppHibernationOnboarding() {
        Context context = getAppContext();
        // Below API level 31 (S) the step is reported done without writing the flag, so the flag
        // can stay false on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        // An app that is already exempt from hibernation counts as onboarded.
        if (!Preferences.getBoolean("Preference_Show_App_Hibernation_Prompt", false)) {
            // Any exception from the blocking status query, including a timeout or an
            // interruption, is swallowed, and the stored flag decides instead.
            try {
                if (isAppHibernationDisabled(context)) {
                    setAppHibernationOnboardingViewed();
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when the flag is already true, when hibernation is not disabled, or when the
        // query failed.
        return Preferences.getBoolean("Preference_Show_App_Hibernation_Prompt", false);
    }

    @Override
    public void setAppHibernationOnboardingViewed() {
        Preferences.putBoolean("Preference_Show_App_Hibernation_Prompt", true);
    }

    @Override
    public boolean isAppHibernationDisabled(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread on the library future for at most three seconds and then
        // throws TimeoutException; true only when the status code equals 2.
        return PackageManagerCompat.getUnusedAppRestrictionsStatus(context).get(3L, TimeUnit.SECONDS) == 2;
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.MyChart;
    }

    @Override
    public Intent getPreferencesIntent(Context context) {
        // Returns null when preferences are disabled by the branding resource, so callers must
        // check before starting an activity.
        if (!isAppPreferencesEnabled(context)) {
            return null;
        }
        return new Intent(context, MyChartPreferencesActivity.class);
    }

    /**
     * Determines whether or not to enable app preferences.
     *
     * @param context the current context
     * @return  {@code true} if reference should enable them, {@code false} otherwise.
     */
    @Override
    public boolean isAppPreferencesEnabled(Context context) {
        // Reads a boolean resource from the given context; a missing resource would throw
        // Resources.NotFoundException.
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
    }

    @Override
    public String getPreference(String key, boolean reset) {
        // The reset flag is passed through to the preferences store unchanged.
        return AppPreferences.getString(key, reset);
    }

    @Override
    public void setPreference(String key, String value, boolean reset) {
        AppPreferences.putString(value, key, reset);
    }

    @Override
    public void savePreference(String key, String value) {
        AppPreferences.savePreference(key, value);
    }

    @Override
    public boolean hasSavedPreference(String key) {
        return AppPreferences.hasSavedPreference(key);
    }

    @Override
    public String getLastUsername() {
        return AppPreferences.getLastUsername();
    }

    @Override
    public void saveLastOrgId(String orgId) {
        AppPreferences.saveLastOrgId(orgId);
    }

    // Determines whether or not the end user has viewed the user agreement and the onboarding screens.
    @Override
    public boolean hasCompletedOnboarding(Context context) {
        // The && chain short-circuits: the later checks, which can write their flags as a side
        // effect, run only after every earlier step returned true.
        return (hasAcceptedEula(context)) && hasUserViewedNotificationsOnboarding() && hasUserViewedLocationOnboarding() && hasUserViewedAppHibernationOnboarding();
    }

    @Override
    public boolean hasAcceptedEula(Context context) {
        // Self-submitted apps whose branding skips the agreement count as accepted without reading
        // the stored acceptance; all other apps need the stored preference.
        if (context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA)
                && MyChartManager.isSelfSubmittedApp()) {
            return true;
        }
        // An unset acceptance preference reads as false.
        return Preferences.getBoolean("Preference_EULAAccepted_01", false);
    }

    @Override
    public void refreshPhonebook() {
        PhonebookLoader.refreshPhonebook();
    }

    @Override
    public boolean isFullyAuthenticated() {
        // Compared with exact equality against one status; a third status would make this and
        // isNotAuthenticated both return false.
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    @Override
    public boolean isNotAuthenticated() {
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED;
    }

    @Override
    public void saveWebService(String webService) {
        AppPreferences.saveWebService(webService);
    }

    @Override
    public String getAppName(Context context) {
        // A null context gives an empty string rather than null.
        if (context == null) {
            return "";
        }
        return context.getString(R.string.app_name);
    }

    @Override
    public MyChartWebViewFragment getDefaultBillingFragment(Context context) {
        // A null patient context lets buildWebViewArgs use the current patient when one is needed.
        return getBillingFragment(context, null);
    }

    @Override
    public MyChartWebViewFragment getDefaultPatientEstimatesFragment(Context context) {
        // Same null-context default as the billing variant above.
        return getPatientEstimatesFragment(context, null);
    }

    @Override
    public MyChartWebViewFragment getPatientEstimatesFragment(Context context, PatientContext patientContext) {
        // Passes a null manager to the fragment, unlike billing, which passes its own manager.
        MyChartWebArgs args = buildWebViewArgs("patientestimates", patientContext,
                null);
        if (args == null) {
            return null;
        }
        return MyChartWebViewFragment.newInstance(args, null,
                BaseFeatureType.PATIENT_ESTIMATES.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    /**
     * Returns null when either the user context or the selected server is missing; callers treat
     * that as not signed in.
     */
    private MyChartWebArgs buildWebViewArgs(String activityTitle, PatientContext patientContext, @Nullable List names) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getInstance());
        if (userContext == null || WebServer.currentServer == null) {
            return null;
        }

        // When the server lacks the home page feature and the signed-in person is not a patient,
        // the args carry no patient context, so the web page runs in the user's own context.
        if (!WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE) && !PersonProvider.getInstance().isPatient()) {
            return new MyChartWebArgs(userContext, null, activityTitle, names);
        }

        // If we don't have a patient context to use, use the current context.
        if (patientContext == null) {
            // Example: a null argument on a home-page server is replaced by the current patient's
            // context before the args are built.
            patientContext = PersonProvider.getPatientContext();
        }

        return new MyChartWebArgs(userContext, patientContext, activityTitle, names);
    }

    /**
     * Public non-interface entry used by getBillingBundle; the returned bundle is null under the
     * same conditions as buildWebViewArgs.
     */
    public Bundle createBillingWebViewBundle(Context context, String activityTitle, @Nullable PatientContext patientContext,
                                             @Nullable List names) {
        MyChartWebArgs args = buildWebViewArgs(activityTitle, patientContext, names);
        if (args == null) {
            return null;
        }
        BaseFeatureType featureType = BaseFeatureType.BILLING_ACCOUNTS_LIST;
        return createWebViewBundle(featureType.getName(context), args, featureType);
    }

    /**
     * Packs everything the web view fragment reads from its arguments: args, title, manager class
     * and manager args, button style and a refresh flag. Despite its name, the last parameter
     * takes any feature type; only the billing list selects the billing manager.
     */
    private Bundle createWebViewBundle(String titleString, MyChartWebArgs args, BaseFeatureType billingFeatureType) {
        Bundle extras = new Bundle();
        // The string keys must match the ones the fragment reads; a mismatch would leave the
        // fragment without its args.
        extras.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS",
                args);

        extras.putString("MyChartWebViewFragment.KEY_TITLE", titleString);

        MyChartWebViewFragmentManager manager;
        // Example: PATIENT_ESTIMATES falls to the generic manager, BILLING_ACCOUNTS_LIST gets the
        // billing one.
        if (billingFeatureType == BaseFeatureType.BILLING_ACCOUNTS_LIST) {
            manager = new BillingWebViewFragmentManager();
        } else {
            manager = new MyChartWebViewFragmentManager();
        }

        // Stores the manager's Class, which is Serializable, so the fragment can create its own
        // manager; the manager's args are stored separately because the instance created here is
        // not itself kept.
        extras.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", manager.getClass());
        extras.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.getArgs());
        // The button style is stored as its int value, not as the enum.
        extras.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());

        // Always true here, so closing the web view triggers the alerts and home page refresh.
        extras.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);

        return extras;
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String key) {
        return PersonProvider.getFeatureLoadStatus(key);
    }

    @Override
    public ComponentAccessResult checkPatientEstimatesAccess(@Nullable PatientContext patientContext) {
        // Checks run in a fixed order: sign-in state first, then server support, then security
        // points; the first failure decides the result.
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getInstance());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();

        // Missing user, organization or selected server are all reported as not authenticated.
        if ((user == null) || (organization == null) || (WebServer.currentServer == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Either the service flag or the web estimates flag being off is reported as a missing
        // server update, before any security point is checked.
        if (!PersonProvider.isServiceAvailable(EpicServicesAvailable2017.PATIENT_ESTIMATES) || !WebAppHelper.isPatientEstimatesEnabled()) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        // If a patient is given as an argument to the method call, use that. Otherwise, check the user.
        IPEPerson patient = null;
        if (patientContext != null) {
            patient = patientContext.getPatient();
        }

        boolean supportsHomePage = WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE);

        // If the organization supports the home page or the user is a patient, look for a patient-specific security point.
        if ((patient != null) && (supportsHomePage || PersonProvider.getInstance().isPatient())) {
            if (!patient.hasSecurityPoint("PATIENTESTIMATES")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else if (!user.hasSecurityPoint("PATIENTESTIMATES")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // Everything passed, we have access.
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public PatientContext getPatientContext() {
        // Delegates to the provider's static accessor; no null handling here.
        return PersonProvider.getPatientContext();
    }

    @Override
    public UserContext getUserContext() {
        return PersonProvider.getUserContext();
    }

    /**
     * Only checks that a patient context, its patient and its organization exist; no security
     * points are consulted.
     */
    public ComponentAccessResult checkBasicAccess(@Nullable PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Same presence checks as checkBasicAccess, then one of two security points.
     */
    public ComponentAccessResult checkAppointmentDetailsAccess(@Nullable PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Either point is enough; a patient with only PREADMISSION still gets access.
        boolean hasAccess = patient.getPatient().hasSecurityPoint("APPTDETAILS")
                || patient.getPatient().hasSecurityPoint("PREADMISSION");
        if (!hasAccess) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getHealthSummaryFragment(Context context) {
        // Creates the fragment by class name with no arguments bundle.
        return Fragment.instantiate(context, HealthSummaryFragment.class.getName());
    }

    @Override
    public ComponentAccessResult checkHealthAdvisoryAccess(@Nullable PatientContext patientContext) {
        // Presence failures come first, then security before server support, so a patient lacking
        // the point gets MISSING_SECURITY even on a server without the feature.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public boolean isSecondaryLoginPromptHandled() {
        // True when a server is selected and either secondary login is unavailable, or the app is
        // self-submitted and the server disables the prompt. Without a selected server, only the
        // stored shown flag decides.
        if (WebServer.currentServer != null && (!LoginMethodHelper.isSecondaryLoginFeatureAvailable() || (isSelfSubmittedApp() && WebServer.currentServer.isSecondaryLoginPromptDisabled()))) {
            return true;
        }
        return AppPreferences.wasSecondaryLoginPromptShown();
    }

    @Override
    public void setSecondaryLoginPromptShown() {
        // Stores the boxed TRUE; nothing in this object clears it.
        AppPreferences.setSecondaryLoginPromptShown(Boolean.TRUE);
    }

    @Override
    public void logDeclineTermsAndConditions() {
        // Logs with an empty encounter CSN and the attach flag set to true.
        IntentLauncher.logAuditEvent(
                new AuditEvent(AuditUtil.LogType.DeclineTermsAndConditions, AuditUtil.CommandActionType.Put, "",
                        true));
    }

    @Override
    public void clearNotifications() {
        NotificationUtil.clearNotifications(getAppContext());
    }

    @Override
    public boolean isAppReviewModeEnabled() {
        return MyChartManager.isAppReviewModeEnabled();
    }

    @Override
    public boolean isUserAgreementAvailable() {
        // The selected server is dereferenced only for self-submitted apps because of the
        // short-circuit; every other app gets true without reading it.
        WebServer server = WebServer.getCurrentServer();
        return !MyChartManager.isSelfSubmittedApp() || server.hasUserAgreement();
    }

    @Override
    public boolean shouldSuppressNotificationsOnboarding(Context context) {
        // Only self-submitted apps can suppress the page; all others return false before reading
        // the resource.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }

        // Hide the notifications onboarding page if specified in the styles.
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Notifications_Onboarding);
    }

    @Override
    public boolean isAppExpired() {
        // Defaults to not expired; only branded apps that have an expiration date are tested.
        boolean isExpired = false;

        if (MyChartManager.isBrandedApp() && ExpirationHelper.hasExpirationDate()) {
            Date expireDate = DateUtil.parseDefaultDate(ExpirationHelper.getExpirationDate());
            Date currentDate = new Date();
            // Date.after is strict, so at the exact expiry instant the app is not yet expired.
            isExpired = currentDate.after(expireDate);
        }

        return isExpired;
    }

    @Override
    public IPETheme createTheme(String name, List colorsList, String packagePath, boolean hasLoadedResources, IPEPhonebookEntry webServer) {
        // Legacy theme elements are read only from concrete WebServer entries; any other phonebook
        // entry type gets a theme without them.
        BrandedTheme legacyThemeElements = null;
        if (webServer instanceof WebServer) {
            legacyThemeElements = ((WebServer) webServer).getLegacyTheme();
        }
        return new BrandedTheme(name, colorsList, packagePath, hasLoadedResources, legacyThemeElements);
    }

    @Override
    public IPETheme getTheme() {
        return ThemeProvider.getCurrentTheme();
    }

    @Override
    public List getWebCssColorKeys(IPETheme.BrandedColor color) {
        // Colors with no mapping give null rather than an empty list.
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        }
        return mapping.getWebCSSColorKeys();
    }

    @Override
    public IPETheme convertLegacyCacheStringToTheme(String legacyThemeString) {
        return LegacyThemeUtil.fromCacheString(legacyThemeString);
    }

    @Override
    public String getLegacyCacheStringForTheme(IPETheme theme) {
        return LegacyThemeUtil.toCacheString(theme);
    }

    @Override
    public ZonedDateTime getPrivacyPolicyLastUpdate() {
        // Apps failing the submission-type check return null before any resource is read.
        if (!isEpicSubmittedApp()) {
            return null;
        }

        Resources resources = getApplication().getResources();
        String legacyPolicyLastUpdateInstantStr = resources.getString(R.string.Branding_Privacy_Policy_Last_Update_Instant);
        // A blank resource string means no date is configured and gives null.
        if (StringUtils.isNullOrWhiteSpace(legacyPolicyLastUpdateInstantStr)) {
            return null;
        }

        try {
            // Instant.parse requires ISO-8601 instant text ending in Z; the result is pinned to
            // UTC.
            return ZonedDateTime.ofInstant(Instant.parse(legacyPolicyLastUpdateInstantStr), ZoneOffset.UTC);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Declared Boolean but every return here is a primitive, so the boxed result is never null.
     */
    @Override
    public Boolean isDynamicPatientAccessListEnabled(Context context) {
        // If the web server is null, this needs to be false.
        WebServer webServer = WebServer.currentServer;
        if (webServer == null) {
            // With no selected server the list is always reported disabled.
            return false;
        }

        // If this is a branded application...
        if (MyChartManager.isBrandedApp()) {
            // ...check resources for support, then check the server.
            return context.getResources().getBoolean(R.bool.Branding_Use_Dynamic_Patient_Access_List) &&
                    webServer.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
        }

        // If it's not a branded application, just check the server.
        return webServer.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
    }

    @Override
    public boolean canPrint() {
        // No provider means nothing can be printed; the check also stops a null reaching
        // PrintUtil.
        if (PersonProvider.getInstance() == null) {
            return false;
        }
        return PrintUtil.canPrint(PersonProvider.getInstance());
    }

    // Returns true if the user can not print an onboarding page.
    @Override
    public boolean shouldSuppressPrintingOnboarding(Context context) {
        // Only self-submitted apps can suppress printing on onboarding; all other apps return
        // false.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        // Returns the value from the resource that determines whether or not to suppress the user from printing from their onboarding screens.
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Printing_Onboarding);
    }

    @Override
    public boolean shouldShowHealthConnectCard() {
        return AppPreferences.shouldShowHealthConnectCard();
    }

    @Override
    public void showScanQrCodeDialog(Context context) {

        // Both strings come from the given context's resources, so they follow that context's
        // locale.
        String title = context.getString(R.string.wp_org_selection_scan_qr_code_title);
        String message = context.getString(R.string.wp_org_selection_scan_qr_code_message_android);

        // The dialog is themed with this object's current theme; the final TRUE argument is passed
        // through to the alert builder.
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(context, getTheme(), title, message, Boolean.TRUE);

        dialog.setPositiveButton(context.getString(R.string.wp_generic_continue),
                (dialog1, which) -> openOrgSelection(context, dialog1, which));
        // Precondition: the context must be a FragmentActivity, because the cast here throws
        // ClassCastException otherwise.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    @Override
    public List getSecondaryLoginMethods(Context context) {
        // Returns a fresh list each time; with push notifications off it stays empty even when
        // login features are available.
        ArrayList<SecondaryLoginMethod> secondaryLoginMethods = new ArrayList<>();
        if (!PushNotificationRegistrationHelper.isPushNotificationsEnabled()) {
            return secondaryLoginMethods;
        }
        // Methods are added in a fixed order: passcode, then biometric, then passkey.
        if (LoginMethodHelper.isPasscodeLoginFeatureAvailable()) {
            secondaryLoginMethods.add(SecondaryLoginMethod.PASSCODE);
        }
        // Biometrics need both the feature and device support; either missing leaves it out.
        if (LoginMethodHelper.isBiometricLoginFeatureAvailable() &&
                BiometricUtils.isBiometricAvailable(context)) {
            // Confirm user has biometric library and biometric options before adding biometric as an options.
            secondaryLoginMethods.add(SecondaryLoginMethod.BIOMETRIC);
        }
        if (LoginMethodHelper.isPasskeyLoginFeatureAvailable()) {
            secondaryLoginMethods.add(SecondaryLoginMethod.PASSKEY);
        }
        return secondaryLoginMethods;
    }

    // Indicates that if the current WebServer supports DotNetOnly server technology
    @Override
    public boolean isDotNetOnlyServer() {
        // A null selected server gives false without reading its technology.
        return WebServer.currentServer != null &&
                WebServer.currentServer.getWebServerTechnology() == WebServerTechnology.DotNetOnly;
    }

    @Override
    public boolean isDifferentUserSaved() {
        // True only when a saved username exists and differs from the signed-in username.
        // Precondition: the provider singleton must exist, since it is dereferenced without a
        // check.
        return !StringMatchUtils.isNullOrEmpty(AppPreferences.getSavedUsername()) &&
                !StringMatchUtils.matches(PersonProvider.getInstance().getUsername(), AppPreferences.getSavedUsername());
    }

    @Override
    public void syncLoginMethodsForOrg(Context context, String orgId) {
        LoginMethodHelper.syncLoginMethodsForOrg(context, orgId);
    }

    @Override
    public void syncLoginMethodsForFavoritedOrgs(Context context) {
        // The Optional skips the sync when no authentication component is registered.
        Optional.ofNullable((IAuthenticationComponentAPI) ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class))
                .ifPresent(api -> openFavoritedOrgs(context, api));
    }

    private static void openFavoritedOrgs(Context context, IAuthenticationComponentAPI api) {
        // Syncs login methods once per favorited organization; an organization favorited twice is
        // synced twice.
        api.getFavoritedOrgs().forEach(org -> openOrgEntry(context, org));
    }

    private static void openOrgEntry(Context context, IPEPhonebookEntry org) {
        // Only the organization ID is passed on; the rest of the entry is not used.
        LoginMethodHelper.syncLoginMethodsForOrg(context, org.getOrgId());
    }

    private static void openOrgSelection(Context context, DialogInterface d, int which) {
        // The dialog and button arguments match the click-listener shape; only the context is
        // used.
        OrgSelectionActivity.launchQrCodeScan(context);
    }

    @Override
    public void disableSecondaryLogin(Context context, String orgId) {
        // A non-blank ID disables secondary login for that organization; null or blank disables it
        // for all organizations.
        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            LoginMethodHelper.disableSecondaryLogin(context, orgId);
        } else {
            LoginMethodHelper.disableSecondaryLoginForAllOrgs(context);
        }
    }

    @Override
    public void resetSavedSettings() {
        AppPreferences.resetSavedSettings();
    }

    @Override
    public boolean isUsingWifi() {
        // Reported as the inverse of the cellular-data preference, so any state that is not
        // cellular counts as Wi-Fi.
        return !AppPreferences.isUsingCellularData();
    }

    @Override
    public void refreshCommunity(Context context) {
        CommunityManager.refresh(context);
    }

    @Override
    public void setCommunityUserName(String communityUserName) {
        CommunityManager.getInstance().setUserName(communityUserName);
    }

    @Override
    public boolean isCommunityEnabled() {
        return CommunityUtil.isCommunityEnabled();
    }

    @Override
    public boolean hasCommunityAccounts() {
        return CommunityUtil.hasCommunityAccounts();
    }

    @Override
    public Intent getCommunityUpdateIntent(PatientContext patientContext, Context context,
            IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        // The patient context is only checked for completeness; CommunityUtil is not given it.
        if (patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null) {
            // A null update context defaults to MANAGEMYACCOUNT.
            return CommunityUtil.makeCommunityUpdateIntent(context,
                    updateContext == null ? IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT : updateContext);
        }
        // Incomplete patient context gives null rather than an intent.
        return null;
    }

    @Override
    public List getAvailablePhonebookEntries() {
        // For apps of the other submitted kind with no custom server, null is returned instead of
        // an empty list.
        if (MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_NONE) {
            return null;
        }
        // An uncached phonebook is replaced with an empty list; the default WebServerList is built
        // even when a cached one exists, because the argument is evaluated first.
        WebServerList phonebook = (WebServerList) ObjectUtils.defaultIfNull(PhonebookLoader.getCachedPhonebook(), new WebServerList());
        // Returns a new ArrayList so callers can modify the result without changing the list
        // returned by getServers.
        return new ArrayList<>(phonebook.getServers());
    }

    @Override
    public List getPhonebookEntries() {
        // Same as getAvailablePhonebookEntries without the null case for the submitted-kind app.
        WebServerList phonebook = (WebServerList) ObjectUtils.defaultIfNull(PhonebookLoader.getCachedPhonebook(), new WebServerList());
        return new ArrayList<>(phonebook.getServers());
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        // Only concrete WebServer entries carry recovery URLs; any other entry type is reported as
        // unable to launch.
        WebServer webServer = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return false;
        }
        // A null, empty or whitespace-only recovery URL means the workflow cannot start.
        return !StringUtils.isNullOrWhiteSpace(webServer.getPasswordRecoveryUrl());
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer webServer = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return false;
        }
        // Same rule as above, using the username recovery URL.
        return !StringUtils.isNullOrWhiteSpace(webServer.getUsernameRecoveryUrl());
    }

    @Override
    public boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry) {
        WebServer webServer = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return false;
        }
        // Same rule, using the sign-up URL; no context is needed.
        return !StringUtils.isNullOrWhiteSpace(webServer.getSignUpUrl());
    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        // Reset uses the same password recovery URL as the forgot-password check, so both answer
        // alike for one entry.
        WebServer webServer = phonebookEntry instanceof WebServer
                ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return false;
        }
        return !StringUtils.isNullOrWhiteSpace(webServer.getPasswordRecoveryUrl());
    }

    @Override
    public void loadPhonebookEntries(Context context, OnWebServiceCompleteListener listener) {
        // Wraps the loader callback so the component listener always gets either a response object
        // or null.
        PhonebookLoader.loadPhonebook(context, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(WebServerList list, boolean hasData, boolean didSucceed) {
                // Copies the servers into a list typed for phonebook entries before building the
                // response.
                List<IPEPhonebookEntry> phonebookEntries = new ArrayList<>(list.getServers());
                LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(phonebookEntries,
                        hasData, didSucceed);

                // Add the custom server entry when one is configured.
                IPEPhonebookEntry customServerPhonebookEntry = getCustomServerPhonebookEntry(context);
                // The custom entry is appended to the same list object that was handed to the
                // response, after construction, so it lands at the end.
                if (customServerPhonebookEntry != null) {
                    phonebookEntries.add(customServerPhonebookEntry);
                }

                // The listener is called once per success, after the custom entry step.
                listener.onWebServiceComplete(response);
            }

            @Override
            public void onError(CustomObjectError error) {
                // Errors collapse to null; the error object is not passed on.
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public void loadMyChartCentralPhonebookEntries(Context context, OnWebServiceCompleteListener listener) {
        // Unlike loadPhonebookEntries, no custom server entry is added here; the trailing true is
        // passed through to the loader.
        PhonebookLoader.loadMyChartCentralPhonebook(context, new PhonebookLoader.Listener() {
            @Override
            public void onError(CustomObjectError error) {
                listener.onWebServiceComplete(null);
            }

            @Override
            public void onSuccess(WebServerList list, boolean hasData, boolean didSucceed) {
                List<IPEPhonebookEntry> phonebookEntries = new ArrayList<>(list.getServers());
                LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(phonebookEntries,
                        hasData, didSucceed);
                listener.onWebServiceComplete(response);
            }
        }, true);
    }

    @Override
    public void loadCustomStrings(Consumer completion) {
        PreloginHelper.loadCustomStrings(completion);
    }

    @Override
    public IPEPhonebookEntry getCustomServerPhonebookEntry(Context context) {
        // A custom entry exists only in non-branded apps whose custom server type is the web
        // server kind; any other combination gives null.
        if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            // The three fixed strings are passed as the entry's labels.
            return WebServer.createCustomServer(context, "Custom Server", "Username", "Password");
        }
        return null;
    }

    @Override
    public void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry,
                                     IPETheme theme,
                                     HashMap queryParams) {
        // A null map is replaced so makeIntentWithParams always gets a map.
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }

        WebServer webServer = phonebookEntry instanceof WebServer
                ? (WebServer) phonebookEntry : null;
        // Non-WebServer entries and entries without a sign-up URL are ignored silently, with no
        // error reported to the caller.
        if (webServer == null) {
            return;
        }
        if (StringUtils.isNullOrWhiteSpace(webServer.getSignUpUrl())) {
            return;
        }
        Intent intent = AccountManagementWebViewActivity.makeIntentWithParams(
                context, webServer,
                AccountManagementWebViewActivity.AcctManagementType.SignUp, theme, queryParams
        );
        // Unlike switchOrganization, no FLAG_ACTIVITY_NEW_TASK is added, so the context is used as
        // given.
        context.startActivity(intent);
    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer webServer = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return;
        }
        // With a blank recovery URL nothing is launched and nothing is reported.
        if (!StringUtils.isNullOrWhiteSpace(webServer.getUsernameRecoveryUrl())) {
            launchUsernameRecovery(context, webServer, theme);
        }
    }

    private void launchUsernameRecovery(Context context, WebServer webServer, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer,
                AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery, theme));
    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer webServer = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return;
        }
        if (!StringUtils.isNullOrWhiteSpace(webServer.getPasswordRecoveryUrl())) {
            launchPasswordRecovery(context, webServer, theme);
        }
    }

    @Override
    public void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer webServer = phonebookEntry instanceof WebServer
                ? (WebServer) phonebookEntry : null;
        if (webServer == null) {
            return;
        }
        // Unlike the forgot-password path, no recovery URL check is made before launching.
        context.startActivity(AccountManagementWebViewActivity.makeIntent(
                context, webServer,
                AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded, theme));
    }

    private void launchPasswordRecovery(Context context, WebServer webServer, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer,
                AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery, theme));
    }

    @Override
    public Intent getOrgSelectionIntent(Context context) {
        return OrgSelectionActivity.makeIntent(context);
    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    @Override
    public boolean shouldHideOrgSelection(Context context) {
        // Branded apps hide org selection unless the custom server type is the phonebook kind;
        // non-branded apps always show it.
        return MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    @Override
    public String getCurrentOrgId(Context context) {
        // Loads the server through the context rather than using the static current server field.
        WebServer server = WebServer.loadCurrentServer(context);
        // Fails fast with a NullPointerException when no server can be loaded.
        Objects.requireNonNull(server);
        return server.getOrgId();
    }

    @Override
    public boolean hasPreloginCovidStatusToken() {
        // No registered authentication component means no token can exist, so false.
        IAuthenticationComponentAPI authenticationComponentAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) {
            return false;
        }
        IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = authenticationComponentAPI
                .getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // A missing or empty token fails before the server is consulted.
        if (restrictedAccessToken == null || !restrictedAccessToken.hasValues()) {
            return false;
        }
        if (WebServer.currentServer == null) {
            return false;
        }
        // Both must match: the organization ID exactly, and the username ignoring case. Example: a
        // token for user "Ann" at org X matches "ann" signed in at X, but not at org Y.
        return StringUtils.isEqual(restrictedAccessToken.getOrgId(), WebServer.currentServer.getOrgId())
                && StringUtils.isEqualIgnoreCase(restrictedAccessToken.getUsername(),
                PersonProvider.getInstance().getUsername());
    }

    @Override
    public void clearServerState(Context context) {
        // Reads the current server once so the null check and the call use the same instance.
        WebServer webServer = WebServer.currentServer;
        if (webServer != null) {
            webServer.clearCachedData(context);
        }
        // The pre-login locale is reset even when no server is selected.
        PreloginLocaleManager.reset();
        IHomePageComponentAPI homePageComponentAPI = (IHomePageComponentAPI) ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null) {
            // Both the cache and the feed are cleared on the home page component, which is skipped
            // when none is registered.
            homePageComponentAPI.clearCache(context);
            homePageComponentAPI.clearFeed(context);
        }
    }

    @Override
    public void onPatientsUpdated(List accounts, Context context) {
        AuthSessionHelper.notifyPatientAccessChanges(accounts, context);
    }

    @Override
    public void onInitialLoginCompleted(Context context, AuthenticateResponse authenticationModel, IPEPhonebookEntry currentPhonebookEntry, PushNotificationDetails pushNotificationDetails) {
        // Login state is reset before any deep link runs.
        IntentLauncher.loginState.reset();
        // A pending deep link is consumed only when push details are present and not empty;
        // otherwise it stays pending.
        if ((pushNotificationDetails != null) && pushNotificationDetails.notEmpty()) {
            IDeepLink deepLink = DeepLinkManager.takePendingDeepLink();
            if (deepLink != null) {
                // The link is rebuilt with the push details before it runs.
                deepLink = PushNotificationDeepLinkLoader.buildDeepLink(deepLink, pushNotificationDetails);
                DeepLinkManager.Companion.executeLink(context, deepLink);
            }
        }
        // The auth response is applied only for concrete WebServer entries; any other entry type
        // is reported as an error and the response is not applied.
        if (currentPhonebookEntry instanceof WebServer) {
            AuthSessionHelper.applyAuthResponse(context, authenticationModel, (WebServer) currentPhonebookEntry);
        } else {
            ErrorUtil.reportError();
        }
    }

    @Override
    public Boolean loadServerPreference(Context context) {
        return ServerPreferenceHelper.load(context);
    }

    @Override
    public void saveServerPreference(Context context, IPEPhonebookEntry phonebookEntry) {
        ServerPreferenceHelper.save(context, phonebookEntry);
    }

    @Override
    public void removeOrganization(Context context, String orgID) {
        // Null or blank IDs are ignored.
        if (StringUtils.isNullOrWhiteSpace(orgID)) {
            return;
        }

        // Nothing happens without a cached phonebook, so an uncached organization is not removed.
        WebServerList phonebook = PhonebookLoader.getCachedPhonebook();
        if (phonebook == null) {
            return;
        }

        // Matching ignores case; only the first matching server is handled because of the break
        // below.
        for (WebServer webServer : (ArrayList<WebServer>) phonebook.getServers()) {
            if (webServer.getOrgId().equalsIgnoreCase(orgID)) {
                webServer.remove();

                IAuthenticationComponentAPI authenticationComponentAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                if (authenticationComponentAPI != null) {
                    // Precondition: the favorites list must not be null, since it is streamed
                    // without a check.
                    List<IPEPhonebookEntry> favorites = authenticationComponentAPI.getFavoritedOrgs();
                    long currentNumberFavorites = favorites.stream()
                            .filter(favorite -> matchesOrgId(orgID, favorite))
                            .count();

                    // A count of one or less means no other favorite of this organization remains.
                    // Example: favorites A, B, A while removing A count 2, so this teardown is
                    // skipped.
                    if (currentNumberFavorites <= 1) {
                        // No more favorites in this org, so disable secondary login for it.
                        LoginMethodHelper.disableSecondaryLogin(context, orgID);
                        HealthDataSyncScheduler healthDataScheduler = new HealthDataSyncScheduler(context);
                        // The sync is cancelled only when a job is scheduled for this
                        // organization.
                        if (healthDataScheduler.hasJobForOrg(orgID)) {
                            // Tear down sync worker
                            healthDataScheduler.cancelSync();
                        }
                        LinkedOrganizationMap lOrgMap = LinkedOrganizationStorage.getMap();
                        // The stored link map is removed only when it belongs to this
                        // organization.
                        if (lOrgMap != null && lOrgMap.matchesOrg(orgID)) {
                            // Remove stored map
                            LinkedOrganizationStorage.unlinkMap();
                        }
                    }

                    // The restricted token is removed when one exists for this organization,
                    // whether or not other favorites remain.
                    if (authenticationComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, webServer.getOrgId())) {
                        // Invalidate restricted token on the device.
                        authenticationComponentAPI.removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
                    }
                }

                if (!StringUtils.isNullOrEmpty(orgID)) {
                    // now also remove it from the saved webservers preference
                    SharedPreferences preferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
                    // An absent preference reads as an empty string, which both patterns leave
                    // unchanged.
                    String webServersString = preferences.getString("Preference_Webservers", "");

                    // The first pattern removes a non-leading id with its preceding separator,
                    // so "A^B^C" with B removed becomes "A^C" and "A^B" becomes "A".
                    String orgIDToString = "\\^" + Pattern.quote(orgID) + "(?=\\^|$)";
                    // The second pattern strips a leading id with its trailing separator, so "B^C"
                    // with B removed becomes "C"; it runs after the first so later entries are
                    // already removed.
                    String orgIDToString2 = "^" + Pattern.quote(orgID) + "(\\^|$)";
                    // Order matters: the preceding-separator pattern runs first, then the leading
                    // one, as described above.
                    webServersString = webServersString.replaceAll(orgIDToString, "");
                    webServersString = webServersString.replaceAll(orgIDToString2, "");
                    SharedPreferences.Editor editor = preferences.edit();
                    // apply() writes asynchronously, so a read right after may still see the old
                    // list on disk.
                    editor.putString("Preference_Webservers", webServersString);
                    editor.apply();
                }
                // Stops after the first match, so a case-insensitive duplicate of the ID further
                // on is left in place.
                break;
            }
        }
    }

    private static boolean matchesOrgId(String orgID, IPEPhonebookEntry favorite) {
        // Used by the favorites count above; equality follows StringUtils.areEqual.
        return StringUtils.areEqual(favorite.getOrgId(), orgID);
    }

    @Override
    public ComponentAccessResult checkBillingAccess(@Nullable PatientContext patientContext) {
        // Same structure as checkPatientEstimatesAccess without the server-update step.
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getInstance());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();

        if (user == null || organization == null || WebServer.currentServer == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // If a patient is given as an argument to the method call, use that. Otherwise, check the user.
        IPEPerson patient = null;
        if (patientContext != null) {
            patient = patientContext.getPatient();
        }

        boolean supportsHomePage = WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE);

        // If the organization supports the home page or the user is a patient, look for a patient-specific security point.
        if ((patient != null) && (supportsHomePage || PersonProvider.getInstance().isPatient())) {
            // Any one of the three account inquiry points grants access; all three missing gives
            // MISSING_SECURITY.
            if (!patient.hasSecurityPoint("ACCOUNTINQUIRY") &&
                    !patient.hasSecurityPoint("HBACCOUNTINQUIRY") &&
                    !patient.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

        } else if (!user.hasSecurityPoint("ACCOUNTINQUIRY") &&
                !user.hasSecurityPoint("HBACCOUNTINQUIRY") &&
                !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public void setAllFeaturesAsDone() {
        // Without a user context nothing changes and no broadcast is sent.
        UserContext userContext = getUserContext();
        if (userContext != null) {
            List<IPEPatient> patients = getUserContext().getPatients();
            // A null patient list returns early, before the update and the broadcast.
            if (patients == null) {
                return;
            }

            boolean didUpdateAnyLoadStatus = false;
            // LOADING becomes FAILED and PARTIALLY_LOADED becomes FULLY_LOADED; every other status
            // is left as it is.
            for (IPEPatient patient : patients) {
                IAuthenticationComponentAPI.FeatureLoadStatus featureLoadStatus = patient.getFeatureLoadStatus();
                if (featureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED);
                    didUpdateAnyLoadStatus = true;
                } else if (featureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED);
                    didUpdateAnyLoadStatus = true;
                }
            }

            // The patients are written back even when no status changed.
            ContextProvider.getInstance().updatePatients(WebServer.currentServer, userContext.getUser(), patients);
            // The broadcast is sent only when at least one status changed; example: two patients
            // already FULLY_LOADED give no broadcast.
            if (didUpdateAnyLoadStatus) {
                BroadcastManager.sendLocalBroadcast(getAppContext(), new Intent("patientAccessesUpdated"));
            }
        }
    }

    @Override
    public String getDeviceLoginToken(String webServer) {
        // The parameter named webServer is passed on as the preferences key.
        return AppPreferences.getDeviceLoginToken(webServer);
    }

    @Override
    public String getDeviceTokenLoginUsername(String orgId) {
        return AppPreferences.getDeviceTokenLoginUsername(orgId);
    }

    @Override
    public String getDeviceBiometricLoginToken(String orgId, Cipher biometricCipher) {
        // The cipher is passed through for the store to read the biometric token.
        return AppPreferences.getDeviceBiometricLoginToken(orgId, biometricCipher);
    }

    @Override
    public boolean biometricTokenExists(String orgId) {
        return AppPreferences.biometricTokenExists(orgId);
    }

    @Override
    public void updateBiometricTokenAndSyncWithPasscodeToken(String orgId) throws KeyStoreException {
        // KeyStoreException from the store propagates to the caller.
        AppPreferences.updateBiometricTokenAndSyncWithPasscodeToken(orgId);
    }

    @Override
    public int tryPasscodeLogin(Context context, String orgId, String passcode) {
        // The int result comes from the preferences store as is.
        return AppPreferences.tryPasscodeLogin(context, orgId, passcode);
    }

    @Override
    public Cipher getBiometricLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        return SecureKeyHelper.getBiometricCipher();
    }

    @Override
    public AsyncTask registerPushNotifications(String orgId, String personIdentifier) {
        // The third argument is passed as null.
        return PushNotificationRegistrationHelper.registerForPush(orgId, personIdentifier, null);
    }

    @Override
    public Intent getAppointmentDetailsIntent(PatientContext patientContext, Context context, String encounterId,
                     String organizationId) {
        // Requires a complete patient context with one of the appointment security points;
        // otherwise null.
        ComponentAccessResult componentAccessResult = checkAppointmentDetailsAccess(patientContext);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // A minimal organization object: the given ID, marked as not external.
        OrganizationInfo org = new OrganizationInfo();
        org.setOrganizationId(organizationId);
        org.setExternal(false);

        // The trailing arguments are fixed: false and two nulls.
        return FutureAppointmentFragment.makeIntent(context, encounterId, false, org, null, null);
    }

    @Override
    public boolean isEULAAccepted(Context context) {
        // Alias of hasAcceptedEula, with the same self-submitted skip rule.
        return hasAcceptedEula(context);
    }

    @Override
    public void setWebSessionToolOn(boolean webSessionToolOn) {
        AppPreferences.setWebSessionToolOn(webSessionToolOn);
    }

    @Override
    public void deleteTokenKey(Context ctx) throws SecureKeyHelper.KeyAccessException, KeyStoreException {
        // Deletes the key under a fixed alias with the flag false; both exception types propagate.
        SecureKeyHelper.deleteKey("MyChart_TokenKey", false);
    }

    @Override
    public DialogFragment createExternalDataSourceFragment(@Nullable List dataSets, @Nullable String urlSuffix) {
        // The second argument goes into the title slot of createDataSourceFragment, with the
        // external flag true.
        return this.createDataSourceFragment(dataSets, urlSuffix, true);
    }

    @Override
    public ComponentAccessResult checkTestResultAccess(@Nullable PatientContext patient, IOrganizationInfo targetOrgInfo) {
        // Incomplete patient context is reported as not authenticated.
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // A result from a DXR organization is allowed even without the current server's permission.
        boolean hasDxrAccessPermission = (targetOrgInfo != null) &&
                (targetOrgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue());

        // If the current server does not have the required permissions for the launch AND does not have the
        // dxr permissions required, deny access.
        if (!patient.getPatient().hasSecurityPoint("LABDETAILS") && !hasDxrAccessPermission) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getTestResultDetailIntent(
            PatientContext patientContext, EncounterContext encounterContext, Context context, String organizationId,
            String testResultName, IOrganizationInfo organizationInfo, String dataId, String titleString, boolean logEncounterCsn) {
        // The same DXR rule decides whether the result is fetched from DXR below.
        ComponentAccessResult componentAccessResult = checkTestResultAccess(patientContext, organizationInfo);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The organization info is optional.
        boolean shouldGetFromDXR = (organizationInfo != null) &&
                (organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue());

        // Returns null when the patient is missing; the access check above already fails in that
        // case.
        if (patientContext.getPatient() == null) {
            return null;
        }

        // Precondition: the patient must implement IPEPatientIndex, since the cast throws
        // otherwise.
        Intent intent = TestResultDetailActivity.makeIntent(context, ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(),
                organizationId, dataId, shouldGetFromDXR);
        // Extras are added only when the activity returned an intent.
        if (intent != null) {
            intent.putExtra("patientContext", patientContext);
            intent.putExtra("encounterContext", encounterContext);
            intent.putExtra("id", organizationId);
            // A null organization info is replaced with an empty OrganizationInfo so the extra is
            // never null.
            intent.putExtra("fromOrganization",
                    organizationInfo != null ? new OrganizationInfo(organizationInfo) : new OrganizationInfo());
            intent.putExtra("testResultName", testResultName);
            intent.putExtra("activityTitle", titleString);
            intent.putExtra("logencountercsn", logEncounterCsn);
        }

        return intent;
    }

    @Override
    public boolean handleProminentDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted onProminentDisclosuresCompleted) {
        // Without a hosting application or a registered listener this returns false; otherwise the
        // listener's return value is returned.
        WPAPIApplication application = WPAPIApplication.getApplication();
        if (application == null) {
            return false;
        }

        IWPProminentDisclosureListener listener = application.getProminentDisclosureListener();
        if (listener == null) {
            return false;
        }

        // The listener's boolean callback is translated into the accept or decline call.
        return listener.handleProminentDisclosure(context, permissions, (didAllow) -> {
            notifyDisclosureResult(onProminentDisclosuresCompleted, didAllow);
        });
    }

    private static void notifyDisclosureResult(IOnProminentDisclosuresCompleted listener, boolean didAllow) {
        // True maps to onAccepted and false to onDeclined.
        if (didAllow) {
            listener.onAccepted();
        } else {
            listener.onDeclined();
        }
    }

    @Override
    public void onPatientsLoaded(List accounts) {
        // Patient data is updated before the lookup so it can find the new accounts.
        AuthSessionHelper.updatePatientData(accounts);
        PersonProvider provider = PersonProvider.getInstance();
        if (provider == null) {
            return;
        }

        // A blank default account ID ends the method without switching.
        String defaultAccountID = PersonProvider.getInstance().getAccountId();
        if (StringUtils.isNullOrWhiteSpace(defaultAccountID)) {
            return;
        }

        // Resolves through getAccountIdForUsername with the lookup flag TRUE, passing the default
        // account ID as the username argument.
        IPEPerson person = PersonProvider.findPersonById(getAccountIdForUsername(defaultAccountID, Boolean.TRUE));
        // Switches only when the person found has a patient index, with a null context.
        if (person instanceof IPEPatientIndex) {
            provider.switchToPatient(null, ((IPEPatientIndex)person).getPatientIndex());
        }
    }

    @Override
    public void downloadFile(FragmentActivity fragmentActivity, androidx.activity.result.ActivityResultLauncher onScanAfterPermissionRequestActivityLauncher, String pdfURL, String title, byte[] pdfData, boolean isBranded, IOnDownloadFileListener listener) {
        // Only the library's own activity base class can download; for any other activity nothing
        // happens and no listener method runs.
        if (fragmentActivity instanceof MyChartActivity) {
            // Each download callback is forwarded to the matching component listener method.
            DeviceUtil.downloadPdf((MyChartActivity) fragmentActivity, onScanAfterPermissionRequestActivityLauncher, pdfURL, title, pdfData, isBranded, new DeviceUtil.DownloadListener() {
                @Override
                public void onPermissionRequired() {
                    listener.onPermissionRequired();
                }

                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailure() {
                    listener.onFailure();
                }
            });
        }
    }

    @Override
    public void performLoadingBrandingTasks(Context context) {
        PreloginHelper.performLoadingBrandingTasks(context);
    }

    @Override
    public void performAsyncLoginTasks(Context context) {
        PreloginHelper.performAsyncLoginTasks(context);
    }

    @Override
    public boolean handleLoginCompleted(Context context, boolean showTruncationMessage) {
        return PreloginHelper.handleLoginCompleted(context, showTruncationMessage);
    }

    @Override
    public void showTwoFactorWindow(Context context, Runnable onComplete) {
        IntentLauncher.showTwoFactorWindow(context, false, onComplete);
    }

    @Override
    public void openAppSettings(Context context) {
        IntentLauncher.openAppSettings(context);
    }

    @Override
    public void refreshAlerts(Context context) {
        // Refreshes alerts for the current person.
        AlertManager.getInstance().refreshAlerts(context, PersonProvider.getCurrentPerson());
    }

    @Override
    public void startSessionTimer() {
        SessionTimer.start();
    }

    @Override
    public void stopSessionTimer() {
        SessionTimer.stop();
    }

    @Override
    public void resetSessionTimer() {
        SessionTimer.reset();
    }

    @Override
    public void clearAccountData() {
        // Precondition: the provider singleton must exist, since its accountId is read directly.
        AppPreferences.clearAccountData(PersonProvider.getInstance().accountId);
    }

    @Override
    public void clearDebugSettings() {
        AppPreferences.clearDebugSettings();
    }

    @Override
    public String getDebugServerUrl() {
        return AppPreferences.getDebugServerUrl();
    }

    @Override
    public Date parseServerDate(String dateString) {
        // Parses with the server date format; parse behaviour is DateUtil's.
        return DateUtil.parseDate(dateString, DateUtil.DateFormatType.SERVER_DATE);
    }

    @Override
    public boolean isLaunchedFromPushNotification() {
        // No pending deep link means the launch did not come from a push.
        if (!DeepLinkManager.hasPendingDeepLink()) {
            return false;
        }
        // The pending link is only inspected, not consumed.
        DeepLinkContext deepLinkContext = (DeepLinkContext) DeepLinkManager.getPendingDeepLinkParams().get(DeepLinkParam.Context);
        if (deepLinkContext == null) {
            return false;
        }
        // Only the PushNotification subtype counts; any other context gives false.
        return deepLinkContext instanceof DeepLinkContext.PushNotification;
    }

    @Override
    public TokenType getTokenType() {
        // OAuth2 only when a ticket exists and uses OAUTH2_WITH_AES128; no provider, no ticket or
        // any other method gives the legacy type.
        return PersonProvider.getInstance() != null && PersonProvider.getInstance().getTicket() != null
                && PersonProvider.getInstance().getTicket().getEncryptionMethod() == TicketEncryptionMethod.OAUTH2_WITH_AES128
                ? TokenType.OAuth2 : TokenType.MyChartLegacyTicket;
    }

    @Override
    public void normalizeUrl(String url, boolean flag) {
        UrlNormalizer.normalize(url, true);
    }

    @Override
    public Bitmap createOverlayBitmap(Context context, Bitmap bitmap, int insetX, int insetY, int width, int height) {
        // A null source gives null before any drawing.
        if (bitmap == null) {
            return null;
        }
        BitmapDrawableOverlay overlay = new BitmapDrawableOverlay(context, insetX, insetY);
        overlay.setBitmap(bitmap);
        try {
            // Creates a width by height ARGB_8888 bitmap, four bytes per pixel, so 100 by 50 needs
            // 20000 bytes. A width or height of zero or less makes createBitmap throw, and the
            // catch returns null.
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // The overlay fills the whole new bitmap, with its insets applied inside those bounds.
            overlay.setBounds(0, 0, width, height);
            overlay.draw(canvas);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View createProviderView(Context context, String providerId, String name, String photoUrl, String specialty,
            String department, boolean isPcp, boolean canMessage, boolean canSchedule, boolean isExternal,
            String organizationId, boolean hasPhoto, String displayName, String title) {
        // Wraps the fields in a Provider with the final flag false, and builds its card with both
        // builder flags false.
        Provider provider = new Provider(providerId, name, photoUrl, specialty, department, isPcp, canMessage,
                canSchedule, isExternal, organizationId, hasPhoto, displayName, title, false);
        return new ProviderCardBuilder(context, provider, false, false).build();
    }

    @Override
    public void requestHealthConnectPermissions(ComponentActivity activity, boolean hasWorkoutStatus) {
        HealthConnectUtils.requestPermissions(activity, hasWorkoutStatus);
    }

    @Override
    public void setHealthConnectPromptShown(boolean shownAlready) {
        HealthConnectUtils.setPromptShown(shownAlready);
    }

    @Override
    public HealthConnectBackgroundAccessStatus getHealthConnectBackgroundAccessStatus() {
        return HealthConnectUtils.getBackgroundAccessStatus();
    }

    @Override
    public Intent getOnDemandVideoVisitIntent(PatientContext patientContext, Context context, String scheduledRoomId) {
        // Returns null unless the deep-link access check allows the video visit.
        ComponentAccessResult componentAccessResult = checkVideoVisitAccess(patientContext);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WPAPIActivity.makeIntentForActivity(new WPAPIActivityIdentifier.OnDemandVideoVisit(scheduledRoomId), context);
    }

    public ComponentAccessResult checkVideoVisitAccess(PatientContext patientContext) {
        // Builds the deep-link URL with a null room ID just to check access; a null URL becomes an
        // empty string.
        String deepLink = new WPAPIActivityIdentifier.OnDemandVideoVisit(null).deepLinkUrl();
        if (deepLink == null) {
            deepLink = "";
        }

        // A missing provider is reported as UNKNOWN_ERROR.
        if (deepLink == null || PersonProvider.getInstance() == null) {
            return ComponentAccessResult.UNKNOWN_ERROR;
        }

        // Only ACCESS_ALLOWED passes; every other access result is reported as NOT_AUTHENTICATED.
        if (DeepLinkManager.checkAccessForUrl(deepLink, PersonProvider.getInstance()) == AccessResult.ACCESS_ALLOWED) {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }

        return ComponentAccessResult.NOT_AUTHENTICATED;
    }

    @Override
    public Intent getHealthAdvisoryMarkCompleteIntent(PatientContext patientContext, Context context, String organizationId, String dataSource, String dataUid, String isSingleSelect) {
        // Requires the HEALTHREMINDERS point and server support for marking topics complete.
        ComponentAccessResult access = checkHealthAdvisoryAccess(patientContext);
        if (access != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, organizationId, dataSource, dataUid, isSingleSelect);
    }

    @Override
    public Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String questionnaireLaunchURL, String formsAccessLevel, String canSubmit) {
        // Only checks that the patient context is complete; no security point is required.
        ComponentAccessResult componentAccessResult = checkBasicAccess(patientContext);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, questionnaireLaunchURL, formsAccessLevel, canSubmit);
    }

    @Override
    public Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider messageProvider) {
        // Builds the intent directly from the message provider; the patient context is not
        // consulted.
        return ComposeActivity.makeIntent(context, messageProvider);
    }

    @Override
    public void switchPatient(Context context, IPEPerson person) {
        boolean identicalUser = false;
        // "-1" is what switchAccountOrFallback treats as reverting to the signed-in user, so any
        // person that is not an IPEPatient switches back to the user.
        String personID = "-1";

        if (person instanceof IPEPatient) {
            personID = ((IPEPatient) person).getIdentifier();
        }

        // Computed before the switch so it compares against the patient selected before the call.
        if (PersonProvider.getCurrentPatient() != null && PersonProvider.getCurrentPatient().getIdentifier().equals(personID)) {
            identicalUser = true;
        }

        switchAccount(context, personID);

        IMyChartNowComponentAPI myChartNowComponentAPI = (IMyChartNowComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI != null) {
            // The looked-up component is set inactive only when the selected patient actually
            // changes.
            if (!identicalUser) {
                myChartNowComponentAPI.setActive(false);
            }
        }
    }

    /**
     * Same as switchAccountOrFallback with no fallback ID.
     */
    public static boolean switchAccount(Context context, String newAccountID) {
        return switchAccountOrFallback(context, newAccountID, null);
    }

    public static boolean switchAccountOrFallback(Context context, String newAccountID, String fallbackEntityID) {
        PersonProvider provider = PersonProvider.getInstance();
        if (provider == null) {
            return false;
        }

        // Reverts for "-1", or for the provider's own account ID when that account is not a
        // patient. Example: a user who is not a patient, switching to their own ID, returns to
        // user context.
        boolean revert = ("-1".equals(newAccountID)) || (provider.getAccountId().equals(newAccountID) && !provider.isPatient());
        provider = PersonProvider.getInstance();
        if (provider == null) {
            return false;
        }

        if (revert) {
            // Index -1 selects the user rather than a patient.
            provider.switchToPatient(context, -1);
            return true;
        } else {
            // A null or empty new ID falls back to the fallback ID for the lookup.
            String lookupId = Optional.ofNullable(StringUtils.nullIfEmpty(newAccountID))
                    .orElse(fallbackEntityID);

            IPEPerson newPerson = PersonProvider.findPersonById(lookupId);
            // Only PatientData results switch; anything else returns false and leaves the
            // selection unchanged.
            if (newPerson instanceof PatientData) {
                provider.switchToPatient(context, ((PatientData) newPerson).getPatientIndex());
                return true;
            }

            return false;
        }
    }

    @Override
    public Intent getMainActivityIntent(Context context, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }

    @Override
    public void deactivateAccount(IOnboardingComponentAPI.IOnDeactivateAccountListener listener) {
        PreloginHelper.deactivateAccount(listener);
    }

    @Override
    public void getOrgTermsConditions(boolean forceReload, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        PreloginHelper.getOrgTermsConditions(forceReload, listener);
    }

    @Override
    public void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        PreloginHelper.acceptOrgTermsConditions(listener);
    }

    @Override
    public void launchPlayStoreForAppUpdate(Activity activity) {
        IntentLauncher.launchPlayStoreForAppUpdate(activity);
    }

    @Override
    public void enableDetailedPush(Context context, UserContext userContext, boolean b, IEnableDetailedPushCallback iEnableDetailedPushCallback) {
        DetailedPushManager.setDetailedPushEnabled(context, userContext, b, iEnableDetailedPushCallback);
    }

    @Override
    public void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // Shows the enable prompt with three callbacks: the first two report failure, and the
        // third updates push registration.
        BiometricEnableHelper.showEnablePrompt(
                getAppContext(),
                () -> runBiometricsListener(listener),
                error -> notifyBiometricsListener(listener, (CustomObjectError) error),
                () -> enableBiometricsFromSettings(listener)
        );
    }

    /**
     * Reports failure to the listener; returns null where the Kotlin callback expects Unit.
     */
    private static kotlin.Unit runBiometricsListener(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        listener.onFailed();
        return null;
    }

    private static kotlin.Unit notifyBiometricsListener(
            IOnboardingComponentAPI.IOnEnableBiometricsListener listener,
            CustomObjectError error
    ) {
        // Reports failure; the error is not passed on.
        listener.onFailed();
        return null;
    }

    private kotlin.Unit enableBiometricsFromSettings(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // Re-registers push for the saved organization with the flag false; the result decides
        // success or failure.
        PushNotificationRegistrationHelper.updateRegistration(
                AppPreferences.getSavedOrgId(),
                false,
                success -> {
                    if (success) {
                        listener.onSucceeded();
                    } else {
                        listener.onFailed();
                    }
                }
        );
        // Returns null for Unit; the listener is called later from the registration callback.
        return null;
    }

    @Override
    public String getDeviceId() {
        return AppPreferences.id();
    }

    @Override
    public boolean usesMyChartUserAgent() {
        // Non-branded apps use the user agent; branded ones do not.
        return !isBrandedApp();
    }

    @Override
    public boolean areAnimationsDisabled() {
        // A global animator scale of zero means animations are off; an unset setting reads as 1.
        return Settings.Global.getFloat(getAppContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    @Override
    public Drawable getOnboardingBackgroundDrawable() {
        return ResourcesCompat.getDrawable(getAppContext().getResources(), R.drawable.onboarding_welcome_background, null);
    }

    @Override
    public void switchOrganization(Context context) {
        Intent intent = getOrgSelectionIntent(context);
        // Non-activity contexts need FLAG_ACTIVITY_NEW_TASK, because Android requires it when
        // starting an activity from outside an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean isBackNavigationHandled() {
        return false;
    }

    @Override
    public boolean isFunFactsSuppressed() {
        // Tied to self-submission: self-submitted apps suppress fun facts.
        return isSelfSubmittedApp();
    }

    @Override
    public boolean shouldValidateLaunchScheme() {
        return isBrandedApp();
    }

    @Override
    public boolean isInternalEnvironment() {
        return false;
    }

    @Override
    public boolean supportsPersonContextSwitching() {
        return true;
    }

    @Override
    public boolean isOrgLookupAvailable() {
        // Available whenever a non-blank organization ID is saved.
        return !StringUtils.isNullOrWhiteSpace(AppPreferences.getSavedOrgId());
    }

    @Override
    public boolean isOrgLookupSuppressed() {
        return isSelfSubmittedApp();
    }

    @Override
    public String getDefaultOrgId(Context context) {
        return AppPreferences.getSavedOrgId();
    }

    @Override
    public boolean isDebugEnabled() {
        // Tests the debuggable bit of the application flags.
        return (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean shouldSkipWelcomeOnboarding(Context context) {
        // Skipped only after the agreement is accepted and the welcome flag is set.
        return hasAcceptedEula(context) && Preferences.getBoolean("Preference_Show_Welcome_Prompt", false);
    }

    @Override
    public void moveToNextPage() {
        // Marks the welcome page as seen; the next shouldSkipWelcomeOnboarding call can then
        // return true.
        Preferences.putBoolean("Preference_Show_Welcome_Prompt", true);
    }

    @Override
    public void onPushNotificationSetUpComplete() {
        // Push setup completion counts as having seen the notification onboarding.
        setNotificationOnboardingViewed();
    }

    @Override
    public boolean shouldIgnorePatientAccessUpdates(Context context) {
        // Boolean.TRUE.equals treats null as false, so updates are ignored unless the dynamic list
        // is enabled.
        return !Boolean.TRUE.equals(isDynamicPatientAccessListEnabled(context));
    }

    /**
     * Syncs the Health Connect data of the current user when it is linked: again after the user comes back from
     * the settings, or when no sync is scheduled; the sync is cancelled once Health Connect is off.
     */
    @Override
    public void updateSyncState(FragmentActivity activity, boolean returnedFromSettings) {
        HealthDataSyncScheduler scheduler = new HealthDataSyncScheduler(activity);
        // Nothing happens unless the scheduler's sync belongs to the current user.
        if (!scheduler.isSyncForCurrentUser()) {
            return;
        }
        // Disabled Health Connect cancels the sync; otherwise a sync runs after returning from
        // settings or when none is scheduled.
        if (!HealthConnectUtils.isHealthConnectEnabled(activity)) {
            scheduler.cancelSync();
        } else if (returnedFromSettings || !scheduler.isScheduled()) {
            scheduler.syncHealthConnectData(activity);
        }
    }
}
