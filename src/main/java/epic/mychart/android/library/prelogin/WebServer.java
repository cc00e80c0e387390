package epic.mychart.android.library.prelogin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.customobjects.WebServerList;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Preferences;

/**
 * An organization's server the app signs in to: its entry in the phonebook (the organization list), and the
 * settings its login answer gives the session.
 */
public class WebServer implements IPEOrganization {
    /** Where the organization list or the server the app signs in to comes from. */
    public enum CustomServerType {
        /** No custom address is set: the organization list has no source */
        CUSTOM_SERVER_NONE,
        /** The custom address is one organization's server */
        CUSTOM_SERVER_WEBSERVER,
        /** The custom address is an organization list (its last path segment is "phonebook") */
        CUSTOM_SERVER_PHONEBOOK
    }

    /** The server of the current session, null when none is selected */
    public static WebServer currentServer;

    /** The organization picked on the login screen, until the login completes */
    @Nullable
    public static WebServer preLoginServer;

    /**
     * This is set by initialize. Until then, getCustomServerType() reports NONE.
     */
    private static Context applicationContext;

    /**
     * These strings are the phonebook entry's JSON keys and must match the server. Only the Java
     * field names are free to change.
     */
    @SerializedName("OrgId")
    private final String orgId;
    @SerializedName("Name")
    private String organizationName;
    @SerializedName("BrandName")
    private String myChartBrandName;
    @SerializedName("Url")
    private String url;
    @SerializedName("WebsiteName")
    private String websiteName;
    @SerializedName("SignUpUrl")
    private String signUpUrl;
    @SerializedName("PasswordRecoveryUrl")
    private String passwordRecoveryUrl;
    @SerializedName("UsernameRecoveryUrl")
    private String usernameRecoveryUrl;
    @SerializedName("HasUserAgreement")
    private boolean hasUserAgreement;
    @SerializedName("SecondaryLoginPromptDisabled")
    private boolean secondaryLoginPromptDisabled;
    @SerializedName("DeviceVersionCheckEnabled")
    private boolean deviceVersionCheckEnabled;
    @SerializedName("SuppressHomepageOnboarding")
    private boolean suppressHomepageOnboarding;
    /**
     * WebServer has no no-argument constructor, so Gson builds entries without running field
     * initializers. An entry without "Features" leaves this null, which isFeatureAvailable checks
     * for.
     */
    @SerializedName("Features")
    private List<String> features = new ArrayList<>();

    /**
     * Gson skips transient fields, so none of these come from the phonebook JSON. They are set
     * through the setters below.
     */
    private transient PELocale serverLocale;
    private transient PELocale defaultLocale;
    private transient List<PELocale> locales;
    private transient boolean usingBluetoothBeacons;
    private transient boolean finlandEnv;
    private transient boolean showNonProductionWarning;
    private transient boolean requiresCopyrightLink;
    private transient WebServerTechnology webServerTechnology;
    private transient ArrayList<String> allowedHosts = new ArrayList<>();
    @Nullable
    private transient BrandedTheme legacyTheme;
    /** The organization's own texts, by OrganizationCustomString name, once loaded */
    @Nullable
    private transient Map<String, String> customStrings;

    public WebServer(String orgId) {
        this.orgId = orgId;
    }

    public static void initialize(@NonNull Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * @return what the custom server address setting holds; NONE while the custom server switch is off
     */
    public static CustomServerType getCustomServerType() {
        // Without initialize, or with the switch off, the address is ignored even when one is
        // saved.
        if (applicationContext == null || !Preferences.isEnabled(applicationContext.getString(R.string.wp_key_preferences_custom_server_switch))) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        return getCustomServerType(Preferences.getString(applicationContext.getString(R.string.wp_key_preferences_custom_server)));
    }

    /**
     * @return what a custom server address is: none when blank, a phonebook when its last path segment is
     * "phonebook", else an organization's server
     */
    public static CustomServerType getCustomServerType(@Nullable String url) {
        // An address made only of whitespace also counts as none.
        if (url == null || url.trim().isEmpty()) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }
        // Trailing slashes are dropped first, so ".../phonebook//" is a phonebook. "/phonebook"
        // must be the whole last segment: ".../myphonebook" and ".../phonebook?x=1" are servers.
        // The match is case sensitive.
        return url.replaceAll("/+$", "").endsWith("/phonebook") ? CustomServerType.CUSTOM_SERVER_PHONEBOOK : CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }

    public static WebServer getCurrentServer() {
        return currentServer;
    }

    /** The server of the session (the organization picked for it). */
    public static WebServer getSelectedServer() {
        return currentServer;
    }

    /**
     * @return the organization last logged in to on this device (AppPreferences.getSavedOrgId), from the phonebook
     * kept; null when there is none
     */
    @Nullable
    public static WebServer loadCurrentServer(Context context) {
        // This returns null until a phonebook has been loaded in this process, even when an org id
        // is saved.
        String orgId = AppPreferences.getSavedOrgId();
        WebServerList phonebook = PhonebookLoader.getCachedPhonebook();
        if (orgId == null || phonebook == null) {
            return null;
        }
        for (WebServer server : phonebook.getServers()) {
            // The id match is exact and case sensitive, unlike NotificationActivity.resolveOrgId.
            if (orgId.equals(server.orgId)) {
                return server;
            }
        }
        return null;
    }

    /**
     * @return the organization at the custom server address setting, under the given name
     */
    public static WebServer createCustomServer(Context context, String name, String usernameLabel, String passwordLabel) {
        // Every custom server has the id "custom". Each call builds a new object and reads the
        // address setting at that moment.
        WebServer server = new WebServer("custom");
        server.organizationName = name;
        server.url = Preferences.getString(context.getString(R.string.wp_key_preferences_custom_server));
        return server;
    }

    /** @return true when a session's server is selected and its organization id is orgId */
    public static boolean isCurrentOrganization(@Nullable String orgId) {
        // A null orgId never matches.
        return currentServer != null && currentServer.orgId != null && currentServer.orgId.equals(orgId);
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Matching uses the enum constant's name exactly. For example,
        // SupportedFeature.MYCHART_CENTRAL needs "MYCHART_CENTRAL" in Features.
        return features != null && features.contains(feature.name());
    }

    /** @return the name the organization's portal goes by, its organization name when it gives none */
    @Nullable
    @Override
    public String getMyChartBrandName() {
        // Only null falls back to the organization name. An empty brand name is returned as is.
        return myChartBrandName != null ? myChartBrandName : organizationName;
    }

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        return suppressHomepageOnboarding;
    }

    @Nullable
    @Override
    public IPETheme getTheme() {
        // Without a legacy theme, each call builds a new default BrandedTheme, so callers always
        // get a theme object.
        return legacyTheme != null ? legacyTheme : new BrandedTheme(null, null, null, false, null);
    }

    @Nullable
    @Override
    public String getCustomString(@Nullable Context context, OrganizationCustomString key) {
        // This is null until loadCustomStrings succeeds. The keys are the enum constant names.
        return customStrings != null ? customStrings.get(key.name()) : null;
    }

    public void setCustomStrings(Map<String, String> customStrings) {
        this.customStrings = customStrings;
    }

    /** @return true when the organization has terms of its own its users accept */
    public boolean hasUserAgreement() {
        return hasUserAgreement;
    }

    public boolean isSecondaryLoginPromptDisabled() {
        return secondaryLoginPromptDisabled;
    }

    /** @return true when appointment arrival checks the device's OS version */
    public boolean isDeviceVersionCheckEnabled() {
        return deviceVersionCheckEnabled;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public String getPasswordRecoveryUrl() {
        return passwordRecoveryUrl;
    }

    public String getUsernameRecoveryUrl() {
        return usernameRecoveryUrl;
    }

    /** @return the organization's legacy theme, once loaded */
    @Nullable
    public BrandedTheme getLegacyTheme() {
        return legacyTheme;
    }

    public void setLegacyTheme(@Nullable BrandedTheme legacyTheme) {
        this.legacyTheme = legacyTheme;
    }

    @Nullable
    public PELocale getServerLocale() {
        return serverLocale;
    }

    @Nullable
    public PELocale getDefaultLocale() {
        return defaultLocale;
    }

    @Nullable
    public List<PELocale> getLocales() {
        return locales;
    }

    public void setServerLocale(PELocale serverLocale) {
        this.serverLocale = serverLocale;
    }

    public void setLocales(Context context, @Nullable PELocale defaultLocale, @Nullable List<PELocale> locales) {
        this.defaultLocale = defaultLocale;
        this.locales = locales;
    }

    public void setUsingBluetoothBeacons(boolean usingBluetoothBeacons) {
        this.usingBluetoothBeacons = usingBluetoothBeacons;
    }

    public void setFinlandEnv(boolean finlandEnv) {
        this.finlandEnv = finlandEnv;
    }

    public void setShowNonProductionWarning(boolean showNonProductionWarning) {
        this.showNonProductionWarning = showNonProductionWarning;
    }

    public void setRequiresCopyrightLink(boolean requiresCopyrightLink) {
        this.requiresCopyrightLink = requiresCopyrightLink;
    }

    public WebServerTechnology getWebServerTechnology() {
        return webServerTechnology;
    }

    public void setWebServerTechnology(WebServerTechnology webServerTechnology) {
        this.webServerTechnology = webServerTechnology;
    }

    public void setAllowedHosts(ArrayList<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    /** Takes the organization out of the phonebook kept. */
    public void remove() {
        // Only the kept phonebook changes. The next load replaces the whole list, which brings the
        // organization back if the server still lists it.
        WebServerList phonebook = PhonebookLoader.getCachedPhonebook();
        if (phonebook != null) {
            phonebook.getServers().remove(this);
        }
    }

    /** Forgets what the last login told about the server. */
    public void clearCachedData(Context context) {
        // The phonebook fields, the theme and the custom strings stay. Only the values set from
        // the login answer are reset.
        serverLocale = null;
        defaultLocale = null;
        locales = null;
        webServerTechnology = null;
        allowedHosts = new ArrayList<>();
    }
}
