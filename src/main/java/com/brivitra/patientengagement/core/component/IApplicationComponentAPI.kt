package com.brivitra.patientengagement.core.component

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import java.time.ZonedDateTime
import java.util.Date

/**
 * What the hosting application tells the components about itself and the signed-in session.
 */
interface IApplicationComponentAPI : IComponentAPI {
    fun getApplicationKey(): String

    fun getDeviceId(): String

    /**
     * Never null, unlike getServerLocale and getCurrentLocaleOverride.
     */
    fun getCurrentLocale(): PELocale

    /**
     * True when requests carry the "EpicMyChart-Android" product name in their User-Agent.
     */
    fun usesMyChartUserAgent(): Boolean

    fun getAppName(context: Context): String

    /**
     * Nullable, so callers must handle the lack of a user context.
     */
    val userContext: UserContext?

    /**
     * True when web pages are opened through a web session.
     */
    fun isWebSessionToolOn(): Boolean

    fun shouldHideOrgSelection(context: Context): Boolean

    fun isBrandedApp(): Boolean

    fun areAnimationsDisabled(): Boolean

    /**
     * The branded still image behind the welcome onboarding when animations are off.
     */
    fun getOnboardingBackgroundDrawable(): Drawable?

    /**
     * Lets the hosting application show its own prominent disclosure for [permissions].
     * @return true when it does; it then reports the answer to [onProminentDisclosuresCompleted]
     */
    fun handleProminentDisclosure(context: Context, permissions: Array<String>, onProminentDisclosuresCompleted: IOnProminentDisclosuresCompleted): Boolean

    /**
     * True when the user has signed in and the session's data has loaded.
     */
    fun isFullyAuthenticated(): Boolean

    /**
     * Makes [person] the one whose record the app shows.
     */
    fun switchPatient(context: Context, person: IPEPerson)

    /**
     * Leaves the organization for the organization selection.
     */
    fun switchOrganization(context: Context)

    /**
     * True when the application handles Back on the home page itself.
     */
    fun isBackNavigationHandled(): Boolean

    /**
     * True when the application hides the fun facts of the home page header.
     */
    fun isFunFactsSuppressed(): Boolean

    fun getAppContext(): Context

    fun getApplication(): Application

    /**
     * ApplicationType has a single constant, so this is always MyChart.
     */
    fun getApplicationType(): ApplicationType

    fun getAppId(): String

    /**
     * The identifiers the server knows this application by.
     */
    fun getAppIdentifiers(): List<String>

    fun isSelfSubmittedApp(): Boolean

    fun isEpicSubmittedApp(): Boolean

    fun isDemoModeEnabled(): Boolean

    fun isAppReviewModeEnabled(): Boolean

    /**
     * Both the context and the result may be null, so callers need a path for a missing scheme.
     */
    fun getLaunchScheme(context: Context?): String?

    /** True when the launch scheme must be checked at start (see MyChartManager.init). */
    fun shouldValidateLaunchScheme(): Boolean

    /** True in the app maker's own test environments (another universal-link domain, a web-view cache switch). */
    fun isInternalEnvironment(): Boolean

    /** True when a deep link may switch the person whose record is shown. */
    fun supportsPersonContextSwitching(): Boolean

    /** True when a deep link without an organization may be given the default one ([getDefaultOrgId]). */
    fun isOrgLookupAvailable(): Boolean

    fun isOrgLookupSuppressed(): Boolean

    /** @return the organization a deep link without one is meant for, or null */
    fun getDefaultOrgId(context: Context): String?

    fun getPrivacyPolicyUrl(): String?

    fun getPrivacyPolicyLastUpdate(): ZonedDateTime?

    fun shouldEnableLogoutButton(): Boolean

    fun shouldHideToolBar(): Boolean

    fun getFormatterLocale(): PELocale

    /**
     * May be null, unlike getFormatterLocale and getCommandLocale, which always return a locale.
     */
    fun getServerLocale(): PELocale?

    fun getCurrentLocaleOverride(): PELocale?

    fun getCurrencyFormatterLocale(): PELocale

    fun getCommandLocale(): PELocale

    fun isOrderMonthWeekday(): Boolean

    fun getLocaleSettingsDebugString(context: Context, showRegistryMetadata: Boolean): String

    /**
     * @return [context] with the app's current locale
     */
    fun getLocalizedContext(context: Context): Context

    /**
     * Needs a non-null UserContext, so callers must check the nullable userContext property first.
     */
    fun getLocaleSettingsIntent(context: Context, userContext: UserContext): Intent

    fun isAppPreferencesEnabled(context: Context): Boolean

    /**
     * @return the app preferences screen, or null when the app has none
     */
    fun getPreferencesIntent(context: Context): Intent?

    fun isNotAuthenticated(): Boolean

    /**
     * Null is possible, so callers must check before reading patient data.
     */
    fun getPatientContext(): PatientContext?

    fun getTokenType(): TokenType

    /**
     * @return the main screen, which carries out [deepLink] when one is given
     */
    fun getMainActivityIntent(context: Context, deepLink: IDeepLink?): Intent

    fun refreshAlerts(context: Context)

    fun clearNotifications()

    /**
     * encounterCsn may be null for actions not tied to an encounter.
     */
    fun logAudit(activity: AuditUtil.LogType, action: AuditUtil.CommandActionType, encounterCsn: String?, logHowAttached: Boolean)

    fun canPrint(): Boolean

    /**
     * pdfURL and pdfData are both nullable. The outcome reaches listener instead of a return
     * value. The launcher may be null.
     */
    fun downloadFile(
        fragmentActivity: FragmentActivity, onScanAfterPermissionRequestActivityLauncher: ActivityResultLauncher<*>?, pdfURL: String?,
        title: String?, pdfData: ByteArray?, isBranded: Boolean, listener: IOnDownloadFileListener
    )

    fun openAppSettings(context: Context)

    fun launchPlayStoreForAppUpdate(activity: Activity)

    /**
     * Accepts null and may return null, so callers need a fallback for input that does not parse.
     */
    fun parseServerDate(dateString: String?): Date?

    fun normalizeUrl(url: String?, flag: Boolean)

    /**
     * The source bitmap and the result may both be null.
     */
    fun createOverlayBitmap(context: Context, bitmap: Bitmap?, insetX: Int, insetY: Int, width: Int, height: Int): Bitmap?

    fun createProviderView(
        context: Context, providerId: String?, name: String?, photoUrl: String?, specialty: String?, department: String?, isPcp: Boolean,
        canMessage: Boolean, canSchedule: Boolean, isExternal: Boolean, organizationId: String?, hasPhoto: Boolean, displayName: String?, title: String?
    ): View

    /** True when the app is a debuggable build (its push payloads may carry debug settings). */
    fun isDebugEnabled(): Boolean
}
