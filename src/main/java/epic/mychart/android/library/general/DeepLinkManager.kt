package epic.mychart.android.library.general

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.compat.getParcelableArrayListExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.IntentUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.removeQueryParam
import com.brivitra.patientengagement.homepage.HomePageComponentAPI
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.R
import epic.mychart.android.library.api.classes.WPAPIHomepage
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customactivities.DeepLinkLoadingActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.DeepLinkExecutor
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.DeepLinkHomeActivity
import epic.mychart.android.library.springboard.FeatureIntentBuilder
import epic.mychart.android.library.timer.TimeAuditTimer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.DeviceUtil
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.IntentLauncher
import epic.mychart.android.library.utilities.StringMatchUtils
import com.brivitra.patientengagement.core.mychartweb.Parameter
import okhttp3.HttpUrl
import java.io.Serializable
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * A DeepLinkManager for querying, validating and executing DeepLinks on Android
 */
class DeepLinkManager {



    companion object {

        /**
         * A listener for answering additional questions regarding a deep link.  It is called during a call to `executeDeepLink`.
         */
        @JvmField
        var deepLinkActionListener: IWPDeepLinkActionListener? = null


        /**
         * The deep link waiting to be executed once MyChart is ready to do so.
         */
        private var pendingDeepLink: DeepLinkRequest? = null

        /**
         * The deep link waiting for security to load before it is executed.
         */
        private var pendedDeepLink: DeepLinkRequest? = null

        // A coroutine scope used for fetching deeplink related asynchronous data
        private var coroutineScope: Deferred<WPAPIDeepLinkExecuteResult?>? = null

        /**
         * A receiver which will listen for a call to execute a pended deep link.
         */
        private var executePendedDeepLinkReceiver: BroadcastReceiver? = null

        /**
         * reentrant read write lock instance to guarantee only one deep link at a time
         * is able to successfully acquire access
         */
        private val pendingLock = ReentrantReadWriteLock()

        /**
         * The timeout in milliseconds for a pending deep link
         */
        var timeoutMillis: Int = 20000

        /**
         * The timer used to release a pending deep link once the timeout is reached
         */
        var timer = Timer()

        /**
         * Will return non-null if there is a deep link waiting to be opened.
         *
         * A pending deep link can be removed without opening it by calling `takePendingDeepLink()`.
         * A deep link can be opened using a context by calling `executeDeepLink(Context)`.
         */
        @JvmStatic
        fun takePendingDeepLink(): IDeepLink? {
            if (pendingDeepLink == null) {
                return null
            }

            // A copy is returned, and the static field is cleared. Later changes to the returned
            // link do not affect the manager, and a second call returns null.
            val deepLink = DeepLinkRequest(pendingDeepLink!!)
            this.pendingDeepLink = null

            return deepLink
        }

        /**
         * Returns true if we have a valid pending deep link
         */
        @JvmStatic
        fun hasPendingDeepLink(): Boolean {
            return pendingDeepLink?.isValid() ?: false
        }

        /**
         * Returns the params for the currently pending deep link
         */
        @JvmStatic
        fun getPendingDeepLinkParams(): Map<DeepLinkParam, Serializable> {
            if (pendingDeepLink == null) {
                return HashMap()
            }
            return if (StringMatchUtils.isNullOrEmpty(pendingDeepLink!!.url)) {
                HashMap()
            } else getDeepLinkParams(pendingDeepLink!!.url)
        }

        /**
         * Executes the pending deep link registered with the DeepLinkManager.
         */
        fun executePendingDeepLink(context: Context): WPAPIDeepLinkExecuteResult? {
            if (pendingDeepLink == null) {
                return null
            }
            return executeLink(context, pendingDeepLink!!)
        }

        /**
         * Executes the pending deep link registered with the DeepLinkManager.
         */
        @JvmStatic
        fun executePendingWithData(
            context: Context,
            detailsCallback: PushNotificationDeepLinkLoader.DetailsCallback?
        ): WPAPIDeepLinkExecuteResult? {
            if (!hasPendingDeepLink()) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            }

            // The callback is attached only when the pending link's DataLoader is a
            // PushNotificationDeepLinkLoader. For any other loader type it is silently ignored.
            if (detailsCallback != null) {
                val loader = pendingDeepLink?.getDeepLinkParams()?.get(DeepLinkParam.DataLoader)

                (loader as? PushNotificationDeepLinkLoader)?.setCallback(detailsCallback)
            }

            return executeDeepLinkObject(context, pendingDeepLink)
        }

        /**
         * Executes the DeepLink.
         *
         * This method takes a DeepLink and executes it in the current app.
         * Checks that the patient is current and whether the id is internal or
         * external and validates the id accordingly.
         *
         * If the id is invalid, the DeepLinkExecuteResult containing the reason for the
         * failure will be returned. If the DeepLink is opened successfully, DeepLinkExecuteResult
         * containing the ExecuteSuccess will be returned.
         */
        @JvmStatic
        fun executeDeepLinkObject(
            context: Context,
            deepLink: DeepLinkRequest?
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkForResult(context, deepLink, null)
        }

        @JvmStatic
        @JvmOverloads
        fun executeDeepLinkForResult(
            context: Context, deepLink: DeepLinkRequest?,
            requestCode: Int? = null,
            forResultFragment: Fragment? = null
        ): WPAPIDeepLinkExecuteResult {
            // If deep link is executed on a background thread, clear the deep link and return.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return clearPendingWithResult(WPAPIDeepLinkExecuteResult.ExecuteFailedNotOnUIThread)
            }

            // Links that need data retrieval are routed before any validation. They are reported
            // as pending, and the launched coroutine builds and starts the intent itself.
            if (deepLink?.needsDataRetrieval() == true) {
                return retrieveDataAsync(context, deepLink)
            }

            // If the deep link is null, invalid, logout, not supported or external deep links are
            // unsupported, clear the deep link and return.
            if (deepLink == null || !deepLink.isValid()) {
                return clearPendingWithResult(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl)
            } else if (deepLink.getFeatureType() == BaseFeatureType.LOGOUT) {
                return clearPendingWithResult(WPAPIDeepLinkExecuteResult.ExecuteFailedLogout)
            } else if (deepLink.isExternalLinkUnsupported()) {
                return clearPendingWithResult(WPAPIDeepLinkExecuteResult.ExecuteFailedExternalLinkUnsupported)
            } else if (deepLink.isFeatureUnsupported()) {
                return clearPendingWithResult(WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported)
            }

            // If MyChart isn't ready or the user is not signed in, store the deep link and return.
            if (deferUntilLoggedIn(deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }

            // Validate the deep link and check the organization is valid.
            // Otherwise, clear the deep link and return with the result.
            val validationResult = validateAndCheckOrg(context, deepLink)
            if (validationResult != null) {
                // If the patient couldn't be found, but there is a limited auth token, set the
                // pending deep link and wait for full login
                if (validationResult === WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound && PersonProvider.getAuthenticationStatus() === WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION) {
                    pendingDeepLink = deepLink
                    return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
                }

                // Couldn't find patient
                return clearPendingWithResult(validationResult)
            }

            // If extra data must be retrieved from the server first, wait for it and return.
            if (retrieveExtraData(context, deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
            }

            // If fully logged in, attempt to lock.
            // Otherwise, set the pending deep link and return.
            if (PersonProvider.getAuthenticationStatus() !== WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                pendingDeepLink = deepLink
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            } else {
                pendingDeepLink = null
                // pendingDeepLink is cleared before locking, so a link that fails to get the lock
                // is dropped rather than kept as pending.
                if (!lockAndScheduleTimeout(context)) {
                    return WPAPIDeepLinkExecuteResult.ExecuteFailedOtherDeepLinkInProgress
                }
            }

            // Execute the deep link, and unlock unless it is waiting for updated security.
            // Return the result.
            val result = dispatchDeepLink(deepLink, context, requestCode, forResultFragment)

            // ExecutePendingUpdatedSecurity keeps the write lock held on purpose.
            // runPendedDeepLink releases it later, or the timeout does, and releasing it here
            // would let another link start while this one waits for security.
            if (result != WPAPIDeepLinkExecuteResult.ExecutePendingUpdatedSecurity) {
                releasePendingDeepLink(context)
            }

            return result
        }

        /**
         * Retrieves data for the deep link before executing
         *
         * @param context      the context
         * @param deepLink     the deep link
         */
        private fun retrieveDataAsync(context: Context, deepLink: DeepLinkRequest): WPAPIDeepLinkExecuteResult {
            val scope = ProcessLifecycleOwner.get().lifecycleScope
            // ExternalDeepLink is added before routing, so the coroutine's intent is built as an
            // external link. The Job is stored so that getCoroutineScope can expose it.
            deepLink.addOptions(setOf(DeepLinkOption.ExternalDeepLink))
            setCoroutineScope(scope.async {
                DeepLinkRouter.createIntent(deepLink, context)?.let { context.startActivity(it); WPAPIDeepLinkExecuteResult.ExecuteSuccess }
            })
            return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
        }

        /**
         * Executes links in a generic form with a context.
         *
         * This method takes an IDeepLink and executes it in the current app.
         * Does all validation expected of `IDeepLink`
         */
        @JvmStatic
        fun executeLink(context: Context, iDeepLink: IDeepLink): WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(
                context,
                iDeepLink.url,
                iDeepLink.getDeepLinkParams(),
                iDeepLink.getDeepLinkOptions()
            )
        }

        /**
         * Executes the DeepLink object associated with the RemoteMessage.
         * This method will not execute the DeepLink if it is invalid.
         */
        @JvmStatic
        fun executeRemoteMessage(context: Context, remoteMessage: RemoteMessage): WPAPIDeepLinkExecuteResult {
            val request = PushNotificationDeepLinkLoader.fromRemoteMessage(remoteMessage)
                ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedInvalidPushNotificationFormat

            val urlString = request.url
            val link = if (urlString.isBlank()) null else urlString
            return executeUrlWithOptions(context, link, request.getDeepLinkParams(), request.getDeepLinkOptions())
        }

        /**
         * Executes the DeepLink using the API Activity Identifier associated with it.
         */
        @JvmStatic
        fun executeActivity(context: Context, activity: WPAPIActivityIdentifier): WPAPIDeepLinkExecuteResult {
            return this.executeActivityWithParams(context, activity)
        }

        /**
         * Executes the DeepLink using the API Activity Identifier as well as a mapped collection of params.  This is the
         * same functionality offered by executeActivity, but the input of DeepLinkParams allows for customization of how the deep link
         * will be executed.
         */
        @JvmOverloads
        fun executeActivityWithParams(
            context: Context,
            activity: WPAPIActivityIdentifier,
            params: Map<DeepLinkParam, Serializable?> = EnumMap(DeepLinkParam::class.java),
            options: Set<DeepLinkOption> = HashSet()
        ): WPAPIDeepLinkExecuteResult {

            val deepLinkUrl = activity.deepLinkUrl()
            return this.executeUrlWithOptions(context, deepLinkUrl, params, options)
        }

        /**
         * Executes the DeepLink by opening it with the provided Context.
         *
         * Does all validation expected of `IWPDeepLink`
         *
         * @param context the context to start execution with
         * @param link    the deep link to execute on `context`
         * @return the result of executing the link
         */
        @JvmStatic
        fun executeDeepLink(context: Context, link: IWPDeepLink): WPAPIDeepLinkExecuteResult {
            if (link is IDeepLink) {
                (link as IDeepLink).getDeepLinkOptions().add(DeepLinkOption.AwaitSecurity)
                return executeLink(context, (link as IDeepLink))
            }

            val options = HashSet<DeepLinkOption>()
            for (option in link.options) {
                // valueOf throws IllegalArgumentException if an IWPDeepLink option name has no
                // DeepLinkOption constant of the same name.
                options.add(DeepLinkOption.valueOf(option.name))
            }

            options.add(DeepLinkOption.FromFeatureAndCodeModule)
            options.add(DeepLinkOption.AwaitSecurity)

            return executeUrlWithOptionSet(context, link.url, options)
        }

        /**
         * Executes the deep link by opening it with the provided Context.
         *
         * This method takes a deep link and executes it in the current app.
         *
         * @param context the context to open the deep link with
         * @param s the deep link url
         * @param params the params to inform the execution and parsing of the deep link
         * @param options the options to inform the execution of the deep link
         *
         * @return the result of executing the link
         */
        @JvmStatic
        @JvmOverloads
        fun executeUrlWithOptions(
            context: Context, s: String?,
            params: Map<DeepLinkParam, Serializable?> = EnumMap(
                DeepLinkParam::class.java
            ), options: Set<DeepLinkOption> = HashSet()
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkObject(context, DeepLinkRequest.fromUrl(s, params, options))
        }

        /**
         * Executes the deep link by opening it with the provided Context, for a result.
         *
         * @param context the context to open the deep link with
         * @param s the deep link url
         * @param params the params to inform the execution and parsing of the deep link
         * @param options the options to inform the execution of the deep link
         * @param requestCode the request code for the started activity
         * @param forResultFragment the fragment that should receive the result
         *
         * @return the result of executing the link
         */
        @JvmOverloads
        fun executeUrlForResult(
            context: Context, s: String?,
            params: Map<DeepLinkParam, Serializable?> = EnumMap(
                DeepLinkParam::class.java
            ), options: Set<DeepLinkOption> = HashSet(),
            requestCode: Int?,
            forResultFragment: Fragment? = null
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkForResult(context, DeepLinkRequest.fromUrl(s, params, options), requestCode, forResultFragment)
        }

        /**
         * Executes the deep link by opening it with the Context.
         *
         * This method takes a deep link and executes it in the current app.
         *
         * @param context the context
         * @param s the deep link url
         * @param options a set of options to inform the deep link about how to execute
         *
         * @return the result of executing the deep link
         */
        @JvmStatic
        fun executeUrlWithOptionSet(
            context: Context,
            s: String?,
            options: Set<DeepLinkOption>
        ): WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, s, EnumMap(DeepLinkParam::class.java), options)
        }

        /**
         * Executes the DeepLink by opening it with the provided Context.
         *
         *
         * This method takes a DeepLink and executes it in the current app.
         *
         * @param context the context
         * @param s       the DeepLink url to open
         * @return result of attempt
         */
        @JvmStatic
        fun executeUrl(context: Context, s: String?): WPAPIDeepLinkExecuteResult {
            return executeUrlWithOptions(context, s, EnumMap(DeepLinkParam::class.java), HashSet())
        }

        /**
         * Checks that the DeepLink is in the Menu.
         *
         * @param link the deep link to check
         * @param person the person whose menu is checked
         * @return whether the deep link was found
         */
        private fun checkMenuAccess(link: IWPDeepLink, person: IWPPerson): AccessResult {
            val deepLink = DeepLinkRequest.fromWPDeepLink(link)
            // A homepage-level denial is returned as is, before any menu is consulted. This relies
            // on AccessResult sharing constant names with that result's enum.
            var retval = AccessResult.valueOf(WPAPIHomepage.accessResultForHomepage().name)
            if (retval != AccessResult.ACCESS_ALLOWED) return retval

            val groupsForMRN = HomePageComponentAPI.getStaticMenus()
            if (groupsForMRN == null || groupsForMRN.isEmpty()) {
                return AccessResult.MENUS_NOT_LOADED
            }

            // Menus are keyed by account ID. If a loaded menu map has no entry for this person,
            // the result is UNKNOWN_ERROR rather than MENUS_NOT_LOADED.
            val groups = groupsForMRN[person.accountId]
            if (groups.isNullOrEmpty()) return AccessResult.UNKNOWN_ERROR

            for (group in groups) {
                for (item in group.getMenuItems()) {
                    // we found a match if the menu item contains the deep link URL
                    if (deepLink.matchesUrl(item.launchUri, true)) return AccessResult.ACCESS_ALLOWED
                }
            }
            return AccessResult.UNKNOWN_ERROR
        }

        // region Private Helpers
        private fun dispatchDeepLink(deepLink: DeepLinkRequest, context: Context, requestCode: Int?, forResultFragment: Fragment?): WPAPIDeepLinkExecuteResult {
            // Execute the deep link with the app's general DeepLinkReadyListener or execute as an intent if it has not been handled.
            val deepLinkHandled = deepLinkActionListener?.onDeepLinkInvoked(deepLink, deepLink.getQueryParameterMap()) ?: false
            if (deepLinkHandled) return WPAPIDeepLinkExecuteResult.ExecuteSuccess

            val deepLinkType = DeepLinkRouter.resolveFeatureType(deepLink)
            val intent = buildIntent(context, deepLinkType, deepLink)
            return executeIntent(context, deepLink, intent, requestCode, forResultFragment)
        }

        private fun handleLoadedData(
            loader: IDeepLinkLoader,
            deepLink: DeepLinkRequest,
            context: Context,
            deferred: CompletableDeferred<WPAPIDeepLinkExecuteResult>,
            isSuccessful: Boolean
        ) {
            if (isSuccessful) {
                // The loader may return a different request object. The option is removed from
                // that returned object, not from the original.
                val pendingDeepLink = loader.applyPushDetails(deepLink)
                pendingDeepLink.getDeepLinkOptions().remove(DeepLinkOption.RetrieveExtraDataFromServer)
                deferred.complete(executeLink(context, pendingDeepLink))
            } else {
                // On failure, the held link is dropped and the waiting deferred completes with
                // ExecuteFailedUnknown.
                pendingDeepLink = null
                deferred.complete(WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown)
            }
        }

        private fun retrieveExtraData(context: Context?, deepLink: DeepLinkRequest): Boolean {
            if (deepLink.getDeepLinkOptions().contains(DeepLinkOption.RetrieveExtraDataFromServer) &&
                (deepLink.getDeepLinkParams()[DeepLinkParam.DataLoader] is IDeepLinkLoader)) {
                // The is-check above makes this cast succeed. The null and context checks still
                // guard the nullable Context parameter.
                val loader = deepLink.getDeepLinkParams()[DeepLinkParam.DataLoader] as IDeepLinkLoader?
                if (loader != null && context != null) {
                    val deferred = CompletableDeferred<WPAPIDeepLinkExecuteResult>()
                    setCoroutineScope(deferred)
                    loader.load(deepLink) { isSuccessful ->
                        handleLoadedData(loader, deepLink, context, deferred, isSuccessful)
                    }
                    return true
                }
            }

            return false
        }

        /**
         * Checks if the organization ID for the deep link is valid and if we are currently being viewed in the context of the same patient, any failure will cancel execution
         * @return Result of validation if failed, if successful returns null
         */
        private fun validateAndCheckOrg(context: Context, deepLink: DeepLinkRequest): WPAPIDeepLinkExecuteResult? {
            if (handleMismatchedOrg(context, deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization
            }

            return validatePatient(context, deepLink)
        }

        /**
         * If the org ID of the deeplink is different from the valid org of the app, we should not execute the deeplink
         * @return true if we should fail execution of the deeplink
         */
        private fun handleMismatchedOrg(context: Context, deepLink: DeepLinkRequest): Boolean {
            // A link with no org ID never counts as mismatched. Only a non-empty org ID that
            // differs from the current server's organization fails.
            if (!StringMatchUtils.isNullOrEmpty(deepLink.getOrgId()) && !WebServer.isCurrentOrganization(deepLink.getOrgId())) {
                if (deepLink.getDeepLinkOptions().contains(DeepLinkOption.ShowAlertForMismatchedOrg)) {
                    val alertProvider = deepLink.getDeepLinkParams()[DeepLinkParam.AlertProvider]

                    if (alertProvider is IDeepLinkAlertProvider) {
                        alertProvider.showMismatchedOrgAlert(context, deepLink)
                    } else {
                        Log.i(
                            "MyChart",
                            "Warning: you have specified an alert provider mismatched orgs in the deep link manager, but you have not elected to show that alert using the .showAlertForMismatchedOrg option"
                        )
                    }
                }
                val loader = deepLink.getDeepLinkParams()[DeepLinkParam.DataLoader]
                // The push loader's callback is cleared, so no details callback fires for a link
                // that will not run.
                if (loader is PushNotificationDeepLinkLoader) {
                    val pLoader = deepLink.getDeepLinkParams()[DeepLinkParam.DataLoader] as PushNotificationDeepLinkLoader?
                    pLoader!!.setCallback(null)
                }
                return true
            }
            return false
        }

        /**
         * Checks the patient of the user viewing matches the patient the deeplink is associated with
         */
        private fun validatePatient(context: Context, deepLink: DeepLinkRequest): WPAPIDeepLinkExecuteResult? {

            // if we have no patient information at all, we have nothing to validate against
            if (StringMatchUtils.isNullOrEmpty(deepLink.getPatientAccountId()) && StringUtils.isNullOrEmpty(deepLink.getPatientIdentifier())) {
                return null
            }

            // check first if this is a patient we know is loaded
            val sessionStore = PersonProvider.Companion
            // The account ID takes precedence, and the identifier is used only when the account ID
            // is null.
            val patient = sessionStore.findPersonById(deepLink.getPatientAccountId() ?: deepLink.getPatientIdentifier())
                ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound

            // if the patient encrypted ID is loaded and it matches the current profile, that's fine
            if (!StringUtils.isNullOrEmpty(patient.encryptedIdentifier) && !StringUtils.isNullOrEmpty(sessionStore.getCurrentPerson()?.encryptedIdentifier)) {
                if (patient.encryptedIdentifier == sessionStore.getCurrentPerson()?.encryptedIdentifier) {
                    return null
                }
            }

            // if the patient ID matches the current profile, that's fine
            if (patient.identifier == sessionStore.getCurrentPerson()?.identifier) {
                return null
            }

            // if the app allows forcing switch person or client callback allows forcing switch person, inform the client callback
            if ((deepLinkActionListener != null && deepLinkActionListener!!.shouldExecuteDeepLink(deepLink, patient as IWPPerson))
                || deepLink.getDeepLinkOptions().contains(DeepLinkOption.SwitchPersonContext)
            ) {
                return if (MyChartRefComponentAPI.switchAccountOrFallback(context, deepLink.getPatientAccountId(), deepLink.getPatientIdentifier())) null else WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
            }

            // if both of the above fail, the patient is not the current one.
            return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotCurrent
        }

        /**
         * Executes the DeepLink by opening it with the provided Context.
         * This method takes an IntentBasedDeepLink and opens the associated intent.
         *
         * @param deepLink the deep link to open
         * @param intent the deep link to open
         */
        private fun executeIntent(context: Context, deepLink: DeepLinkRequest, intent: Intent?, requestCode: Int?, forResultFragment: Fragment?): WPAPIDeepLinkExecuteResult {
            val deepLinkType = deepLink.getFeatureType()

            // This security check runs only when the feature's security is not yet enabled. A null
            // account ID is looked up as an empty string.
            if (!deepLinkType.isSecurityEnabled()) {
                // Make sure the security for the deep link's feature is loaded.
                val sessionStore = PersonProvider.Companion
                val loadState = sessionStore.getFeatureLoadStatus(deepLink.getPatientAccountId() ?: "")
                if (loadState === IAuthenticationComponentAPI.FeatureLoadStatus.LOADING || loadState === IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                    // If security is currently being loaded, we should wait for it to finish before attempting to execute the deep link.
                    return if (deferUntilSecurityLoaded(
                            context,
                            deepLink
                        )
                    ) WPAPIDeepLinkExecuteResult.ExecutePendingUpdatedSecurity else WPAPIDeepLinkExecuteResult.ExecuteFailedSecurityOutOfDate
                }
                val person = sessionStore.findPersonById(deepLink.getPatientAccountId())
                // A REL_ID person fails outright, because that ID type cannot be security-checked.
                if (person != null && person.accountIdType === IAuthenticationComponentAPI.IDType.REL_ID) {
                    // REL IDs cannot be security-checked.
                    return WPAPIDeepLinkExecuteResult.ExecuteFailedSecurityOutOfDate
                }
            }

            // A non-null result mapped from the feature type short-circuits execution before any
            // intent is used.
            var executeResult = WPAPIDeepLinkExecuteResult.getResult(deepLinkType)
            if (executeResult != null) {
                return executeResult
            } else if (intent == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
            } else if (context !is Activity) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedNotInActivityContext
            }

            // Check to see if H2G is supported if the deep link has an H2G org id.
            var hasOrgId = false
            if (deepLink.getParameterList() != null && !deepLink.getParameterList().isEmpty()) {
                for (parameter in deepLink.getParameterList()) {
                    if ("h2g_org_id".equals(parameter.getName(), ignoreCase = true) && !StringUtils.isNullOrEmpty(parameter.getValue())) {
                        hasOrgId = true
                        break
                    }
                }
            }

            // addDeepLinkExtras sets hasH2GSupported only for DRIVING_DIRECTIONS. Any other type
            // with a non-empty h2g_org_id parameter fails here.
            val hasH2GSupported = intent.getBooleanExtra("hasH2GSupported", false)
            if (hasOrgId && !hasH2GSupported) {
                showH2GUnsupportedAlert(context, deepLink, null)
                return WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported
            }

            if (deepLinkType === BaseFeatureType.EXTERNAL_PAYMENT_WINDOW) {
                executeResult = executePaymentWindow(context, intent)
            } else if (deepLinkType === BaseFeatureType.DRIVING_DIRECTIONS) {
                executeResult = executeDrivingDirections(context, intent)
            } else if (deepLinkType === BaseFeatureType.BLUETOOTH_DEVICE_DISCONNECTION) {
                executeResult = executeBluetoothDisconnection(context, deepLink)
            } else {
                deepLinkType.modifyIntent(intent, context)

                // Start the intent with the provided context.
                if (requestCode != null) {
                    if (forResultFragment != null) {
                        forResultFragment.startActivityForResult(intent, requestCode)
                    } else if (context is Activity) {
                        context.startActivityForResult(intent, requestCode)
                    } else {
                        val activity = context as Activity
                        activity.startActivity(intent)
                    }
                } else {
                    val activity = context as Activity
                    activity.startActivity(intent)
                }

                executeResult = WPAPIDeepLinkExecuteResult.ExecuteSuccess
            }

            return executeResult
        }

        /**
         * Disconnects the bluetooth device named by the deep link
         */
        private fun executeBluetoothDisconnection(context: Context, deepLink: DeepLinkRequest): WPAPIDeepLinkExecuteResult {
            val deviceId = StringUtils.nullIfEmpty(deepLink.getQueryParameterMap()["encryptedDeviceId"] as String?)
                ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl

            FlowsheetReadingsSyncer.unlinkDeviceById(
                context,
                deviceId,
                true,
                FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
            )
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        }

        /**
         * Opens the Payment window in the user's browser
         */
        private fun executePaymentWindow(context: Context, intent: Intent?): WPAPIDeepLinkExecuteResult {
            val queryParams = intent?.getParcelableArrayListExtraCompat("queryparameters", Parameter::class.java)
                ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown

            for (parameter in queryParams) {
                if ("eppurl".equals(parameter.getName(), ignoreCase = true)) {
                    // Only values starting with "http" (case-insensitive, which also covers https)
                    // are accepted. Anything else is reported as a bad URL.
                    val isValidUrl = !StringUtils.isNullOrEmpty(parameter.getValue()) && parameter.getValue().startsWith("http", true)
                    if (!isValidUrl) {
                        return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
                    } else if (WebServer.currentServer == null) {
                        return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                    }

                    val server = WebServer.currentServer ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                    // Payment URLs outside the current server ask the user before leaving for the
                    // browser. URLs on the server open in a themed Custom Tab.
                    if (WebUtil.isExternalUrl(parameter.getValue(), server.getUrl())) {
                        if (context !is FragmentActivity) return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                        // Ask for permission to go to the website in the browser
                        val alertFragment = AlertUtil.makeAlert(
                            context, server.theme, "",
                            context.getString(R.string.wp_web_gotobrowser, parameter.getValue(), context.getString(R.string.app_name)),
                            true
                        )

                        // Bind the callback for the affirmative button
                        val onOkClickListener = DialogInterface.OnClickListener { dialog, which -> onOpenInBrowserClicked(context, parameter, dialog, which) }

                        // Bind the callbacks for the negative button
                        val onCancelClickListener = DialogInterface.OnClickListener { dialog, which -> onCancelClicked(dialog, which) }

                        // Set up buttons
                        alertFragment.setPositiveButton(context.getString(R.string.wp_web_yes), onOkClickListener)
                        alertFragment.setNegativeButton(context.getString(R.string.wp_web_no), onCancelClickListener)

                        alertFragment.show(context.supportFragmentManager, null)
                    } else {
                        val builder = CustomTabsIntent.Builder()

                        // customize the colors of the Custom Tabs so they match the app
                        val theme = ContextProvider.getCurrentTheme()
                        if (theme != null) {
                            val intentBuilder = CustomTabColorSchemeParams.Builder()
                            intentBuilder.setToolbarColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR))
                            val colorSchemeParams = intentBuilder.build()
                            builder.setDefaultColorSchemeParams(colorSchemeParams)
                        }

                        builder.setDefaultShareMenuItemEnabled(false)
                        builder.setInstantAppsEnabled(false)
                        builder.setShowTitle(true)

                        val customTabsIntent = builder.build()

                        // Mark the app as backgrounded while the external site is shown in Chrome Custom Tabs.
                        DeviceUtil.setAppInBackground(true)
                        TimeAuditTimer.pause()

                        val uri = Uri.parse(parameter.getValue())
                        // setFlags replaces any existing flags with NO_HISTORY, and addFlags then
                        // adds CLEAR_TOP.
                        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        customTabsIntent.intent.putExtra(
                            "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON",
                            true
                        )
                        customTabsIntent.intent.putExtra(
                            "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON",
                            true
                        )

                        customTabsIntent.launchUrl(context, uri)
                    }

                    // Only the first eppurl parameter is acted on. Reaching this return means the
                    // URL was opened or a prompt was shown.
                    return WPAPIDeepLinkExecuteResult.ExecuteSuccess
                }
            }

            // No eppurl parameter was present, so there was nothing to open.
            return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
        }

        /**
         * Cancels payment of an external link.
         *
         * @param dialog the dialog containing the buttons.
         * @param which fragment button with the view
         */
        private fun onCancelClicked(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /**
         * Triggered when the Payment button is clicked in the dialog.
         *
         * @param context the app context
         * @param parameter the url that the user should be redirected to
         * @param dialog the dialog
         * @param which the button the user pressed
         */
        private fun onOpenInBrowserClicked(context: Context?, parameter: Parameter, dialog: DialogInterface, which: Int) {
            WebUtil.openUrlInBrowser(context as Activity?, parameter.getValue())
            dialog.dismiss()
        }

        /**
         * Triggered when the Driving Directions Consent dialog dont allow button is clicked
         * @param dialog the dialog displayed
         * @param which the button that was clicked
         */
        private fun onDontAllowClicked(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /**
         * Triggered when the Driving Directions Consent dialog allow always button is clicked
         * @param context the app context
         * @param intent the intent to start after the click
         * @param dialog the dialog displayed
         * @param which the button that was clicked
         */
        private fun onAllowAlwaysClicked(context: Context, intent: Intent, dialog: DialogInterface, which: Int) {
            val editor = context.getSharedPreferences(
                "DRIVING_DIRECTIONS_CONSENT",
                Context.MODE_PRIVATE
            ).edit()
            // The preference name and the key share the same string. A true value makes
            // executeDrivingDirections skip the consent dialog for good.
            editor?.putBoolean("DRIVING_DIRECTIONS_CONSENT", true)
            editor?.apply()
            context.startActivity(intent)
        }

        /**
         * Triggered when the Driving Directions Consent dialog allow once button is clicked
         * @param context the app context
         * @param intent the intent to start after the click
         * @param dialog the dialog displayed
         * @param which the button that was clicked
         */
        private fun onAllowOnceClicked(context: Context, intent: Intent, dialog: DialogInterface?, which: Int) {
            context.startActivity(intent)
        }

        /**
         * Shows the Driving Directions Consent dialog
         */
        private fun showDrivingDirectionsConsent(context: Context, intent: Intent) {
            val epicComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI::class.java
            ) as IApplicationComponentAPI?

            // Set up dialog
            val builder = AlertDialog.Builder(context)
            val message = context.getString(R.string.wp_driving_directions_consent_popup_text_unknown_sentenceone) + "\n\n" +
                    context.getString(
                        R.string.wp_driving_directions_consent_popup_text_unknown_sentencetwo,
                        epicComponentAPI?.getAppName(context)
                    )

            // Set up buttons
            builder.setTitle(R.string.wp_driving_directions_consent_popup_title)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_allow_once) { dialog: DialogInterface?, which: Int -> onAllowOnceClicked(context, intent, dialog, which) }
                .setNegativeButton(R.string.wp_generic_allow_always) { dialog: DialogInterface, which: Int -> onAllowAlwaysClicked(context, intent, dialog, which) }
                .setNeutralButton(R.string.wp_generic_dont_allow) { dialog: DialogInterface, which: Int -> onDontAllowClicked(dialog, which) }

            // Alert dialog
            val alertDialog = builder.create()
            alertDialog.show()
        }

        /**
         * Executes driving directions, and starts the consent popup if never read before
         * @param context the app context
         * @param intent the intent to start if the user received and accepted the driving directions consent
         * @return how the deep link was executed
         */
        private fun executeDrivingDirections(context: Context, intent: Intent): WPAPIDeepLinkExecuteResult {
            try {
                // Add an audit log entry for getting driving directions
                val entry = AuditLogEntry(
                    AuditUtil.LogType.DrivingDirections, AuditUtil.CommandActionType.Get,
                    "getting driving directions"
                )
                IntentLauncher.sendAuditLog(entry)

                // Force google maps to open if google maps is installed
                if (IntentUtil.isGoogleMapsInstalled()) {
                    // Pinning the package can make startActivity throw ActivityNotFoundException.
                    // The catch below turns that into an alert and ExecuteFailedUnsupported.
                    intent.setPackage("com.google.android.apps.maps")
                }

                // Consent is required only when the server enables it. Otherwise directions always
                // launch directly.
                if (PersonProvider.isServiceAvailable(EpicServicesAvailable2024.DRIVING_DIRECTIONS_CONSENT_ENABLED)) {
                    // Check SharedPrefs for acceptance
                    val prefs = context.getSharedPreferences(
                        "DRIVING_DIRECTIONS_CONSENT",
                        Context.MODE_PRIVATE
                    )
                    val accepted = prefs.getBoolean("DRIVING_DIRECTIONS_CONSENT", false)
                    if (accepted) {
                        context.startActivity(intent)
                    } else {
                        showDrivingDirectionsConsent(context, intent)
                    }
                } else {
                    context.startActivity(intent)
                }

                // Success is returned even when only the consent dialog was shown and nothing has
                // launched yet.
                return WPAPIDeepLinkExecuteResult.ExecuteSuccess
            } catch (ex: ActivityNotFoundException) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(R.string.wp_futureappointment_directionsalert)
                    .setPositiveButton(R.string.wp_generic_ok, null)
                    .setTitle("")

                val dialog = builder.create()
                dialog.show()

                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported
            }
        }

        /**
         * Builds an Intent for launching the Activity associated with the deep link instance
         */
        @JvmStatic
        fun buildIntent(context: Context?, type: BaseFeatureType?, deepLink: DeepLinkRequest): Intent? {
            if (type == null) return null

            return FeatureIntentBuilder.buildIntent(context, type, deepLink)?.let { addDeepLinkExtras(deepLink, it, type, deepLink.getParameterList()) }

        }

        /**
         * Creates an Intent for launching the Activity associated with the deep link URL string
         */
        @JvmStatic
        fun createIntentForUrl(s: String?, context: Context?): Intent? {
            return if (s == null || context == null) null else DeepLinkRouter.createIntent(
                DeepLinkRequest(s),
                context
            )
        }

        /**
         * Creates an Intent for launching the Activity associated with the deep link URL string and adds the specified params
         */
        @JvmStatic
        fun createIntentForUrlWithParams(
            s: String?, context: Context?,
            params: Map<DeepLinkParam, Serializable?>?, options: Set<DeepLinkOption?>?
        ): Intent? {
            return if (s == null || context == null) null else DeepLinkRouter.createIntent(
                DeepLinkRequest.fromUrl(s, params, options),
                context
            )
        }

        private fun deferUntilLoggedIn(deepLink: DeepLinkRequest): Boolean {
            // If MyChart isn't fully loaded, save the deeplink until it is
            if (!MyChartManager.isStartupComplete()) {
                pendingDeepLink = deepLink
                return true
            }

            // If we're authenticated at all, keep going
            if (PersonProvider.getAuthenticationStatus() !== WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
                return false
            }

            // Set the deep link and don't reference the alert provider instance
            deepLink.getDeepLinkParams().remove(DeepLinkParam.AlertProvider)
            pendingDeepLink = deepLink

            // A pre-login internal deep link waits without launching the login workflow
            val context = deepLink.getDeepLinkParams()[DeepLinkParam.Context]
            // Pre-login internal links are stored and wait without starting any login flow.
            if ((context as? DeepLinkContext) == DeepLinkContext.PreLoginInternalDeeplink) {
                return true
            }

            // Login is launched only when the link names an org. Without an org ID, the link just
            // waits in pendingDeepLink.
            if (!deepLink.getOrgId().isNullOrBlank()) {
                // This is from a client, so we need the client to log in
                if (!MyChartManager.isSelfSubmittedApp()) {
                    val authComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                        ComponentAPIKey.Authentication,
                        IAuthenticationComponentAPI::class.java
                    ) as IAuthenticationComponentAPI?
                    if (authComponentAPI != null) {
                        val watchingMyChartContext = MyChartManager.applicationContext
                        authComponentAPI.launchLoginWorkflow(
                            watchingMyChartContext,
                            deepLink.getOrgId(),
                            deepLink.getLoginParams()
                        )
                    }
                } else {
                    // This app is self-submitted, so we need to launch ourselves
                    val intent = MyChartManager.getLaunchIntent(MyChartManager.applicationContext)
                    MyChartManager.applicationContext.startActivity(intent)
                }
            }

            return true
        }

        @Synchronized
        private fun getExecutePendedDeepLinkBroadcastReceiver(): BroadcastReceiver {
            if (executePendedDeepLinkReceiver == null) {
                executePendedDeepLinkReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent?) {
                        postExecutePendedDeepLink(context)
                    }
                }
            }
            return executePendedDeepLinkReceiver as BroadcastReceiver
        }

        private fun deferUntilSecurityLoaded(context: Context?, link: IDeepLink): Boolean {
            // Only wait for security if the deep link asked for it.
            if (!link.getDeepLinkOptions().contains(DeepLinkOption.AwaitSecurity)) {
                return false
            } else if (context == null || context is Activity && (context.isDestroyed || context.isFinishing)) {
                return false
            }

            // Remove the key, so we don't run into an infinite loop.
            link.getDeepLinkOptions().remove(DeepLinkOption.AwaitSecurity)

            val deepLink: DeepLinkRequest = (link as DeepLinkRequest)
            pendedDeepLink = deepLink
            // register for the broadcast receiver
            if (executePendedDeepLinkReceiver == null) {
                BroadcastManager.registerReceiver(
                    context,
                    getExecutePendedDeepLinkBroadcastReceiver(),
                    "executePendedDeepLink"
                )
            }
            // If the link has no patient account ID, the logged-in user's account ID is used. If
            // there is neither, an empty string is used.
            val intent = DeepLinkLoadingActivity.createIntent(
                context,
                deepLink.getPatientAccountId() ?: PersonProvider.instance?.accountId ?: "",
                15000
            )
            context.startActivity(intent)

            return true
        }

        /**
         * Triggered when the executePendedDeepLink notification is sent. This will cause the pended deep link to be executed
         * @param context
         */
        private fun postExecutePendedDeepLink(context: Context) {
            // We are posting the execution of the pended deep link to the next event loop to
            // ensure that the Loading Activity that was launched is done with its startup and is
            // ready to display the result (in case it gets an error).
            Handler(Looper.getMainLooper()).post { runPendedDeepLink(context) }
        }

        /**
         * Runs the pended deep link
         * @param context
         */
        private fun runPendedDeepLink(context: Context) {
            val deepLink = pendedDeepLink
            // The lock and timer are released first, and the link is captured before
            // pendedDeepLink is cleared. The pended link then runs through DeepLinkExecutor
            // outside the lock, so it can take the lock again when it executes.
            releasePendingDeepLink(context)
            pendedDeepLink = null
            // Double check that the current Activity isn't the DeepLinkHomeActivity before running the pended deep link
            if (deepLink == null || context is DeepLinkHomeActivity) return
            val executor = DeepLinkExecutor()
            executor.execute(context, deepLink)
        }

        private fun clearPendingWithResult(result: WPAPIDeepLinkExecuteResult): WPAPIDeepLinkExecuteResult {
            pendingDeepLink = null
            return result
        }

        private fun releasePendingDeepLink(context: Context) {
            // Only the thread that holds the write lock can release it, and here that is the main
            // thread. A call that reaches this point without holding the lock skips the unlock and
            // keeps the timer running, but it still clears the pended link below.
            if (pendingLock.writeLock().isHeldByCurrentThread) {
                pendingLock.writeLock().unlock()
                timer.cancel()
            }

            // also clean up the pended deep link and remove its receiver
            pendedDeepLink = null
            if (executePendedDeepLinkReceiver != null) {
                unregisterPendingReceiver(context)
            }
        }

        @Synchronized
        private fun unregisterPendingReceiver(context: Context) {
            if (executePendedDeepLinkReceiver != null) {
                BroadcastManager.unregisterReceiver(context, executePendedDeepLinkReceiver)
                executePendedDeepLinkReceiver = null
            }
        }

        /**
         * Attempts to lock the deep link manager and does not allow another deep link to be executed. Also starts a timer that fires after the timeout period
         * @return if we successfully locked
         */
        private fun lockAndScheduleTimeout(context: Context): Boolean {
            // Only one deep link may run at a time. A second caller that finds the write lock held
            // gets false, which the caller turns into ExecuteFailedOtherDeepLinkInProgress. The
            // lock is reentrant, so the check has to happen before lock(); otherwise the main
            // thread could take the lock again and nest holds.
            if (pendingLock.isWriteLocked) {
                return false
            }

            pendingLock.writeLock().lock()

            val setPendedDeepLinkHandler = Handler(Looper.getMainLooper())
            val setPendedDeepLinkTask = object : TimerTask() {
                override fun run() {
                    // TimerTask.run fires on the timer's own thread. The release is posted to the
                    // main looper because the write lock is held by the main thread, and
                    // isHeldByCurrentThread only lets the owning thread unlock it.
                    setPendedDeepLinkHandler.post { releasePendingDeepLink(context) }
                }
            }

            // A new Timer is made each time because releasePendingDeepLink cancels the previous
            // one, and a cancelled java.util.Timer cannot schedule again. With the default
            // timeoutMillis of 20000, the lock is released 20 seconds after this call even if the
            // deep link never finishes.
            timer = Timer()
            timer.schedule(setPendedDeepLinkTask, timeoutMillis.toLong())

            return true
        }

        /**
         * Adds each numbered paramName/paramVal pair of the uri to the url as a regular query parameter
         * @param uri the deep link uri
         * @return The uri including the query params
         */
        private fun addParamsToUri(uri: Uri): Uri {
            var uriString = uri.toString()
            var i = 1
            var paramName = uri.getQueryParameter("paramName" + i)
            var paramVal = uri.getQueryParameter("paramVal" + i)
            // Pairs are read as paramName1/paramVal1, paramName2/paramVal2, and so on, and copying
            // stops at the first missing index. For example, ?paramName1=a&paramVal1=b becomes
            // ?a=b.
            while (paramName != null && paramVal != null) {
                uriString = WebUtil.addQueryParamToUrl(uriString, paramName, paramVal)

                // remove the query parameters after adding it to the URL
                uriString = uriString.removeQueryParam("paramName" + i)
                uriString = uriString.removeQueryParam("paramVal" + i)

                // update loop conditions so that while the query parameters still exist, they will
                // continue to be added to the URL until none remain
                i++
                paramName = uri.getQueryParameter("paramName" + i)
                paramVal = uri.getQueryParameter("paramVal" + i)
            }
            return Uri.parse(uriString)
        }

        /**
         * Adds additional parameters that are added from the deeplink to the intent
         *
         * @param deepLink The deeplink
         * @param intent   The intent to add the additional parameters to
         * @param type     The type of deeplink
         * @param params   The list of parameters that were in the deeplink URL
         * @return The updated intent
         */
        private fun addDeepLinkExtras(deepLink: DeepLinkRequest, intent: Intent, type: BaseFeatureType, params: ArrayList<Parameter>?): Intent {
            var intent = intent

            // If this is a community manage linked link, set the community update context to MANAGE MY ACCOUNT
            val link = deepLink.getSourceLink()
            // The URL is matched in lowercase with Locale.US, so the feature string is expected to
            // be lowercase as well.
            val url = link.getUrl().lowercase(Locale.US)
            if (url.contains(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.getFeatureString(), false)) {
                intent.putExtra("linkOrg", true)
                intent.putExtra(
                    "communityUpdateContextURL",
                    IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.value
                )
            }

            // Generic Deep Links
            if (type === BaseFeatureType.GENERIC_MO_JUMP) {
                intent = ComponentActivity.putIntentExtra(intent, "KEY_GENERIC_LINK", deepLink.getUrl())
            }

            // Driving directions support H2G
            if (type === BaseFeatureType.DRIVING_DIRECTIONS) {
                intent.putExtra("hasH2GSupported", true)
            }

            // General Parameters, always add the parameters
            intent.putParcelableArrayListExtra("queryparameters", params)
            return intent
        }

        /**
         * Adds the query parameters of the deep link, without the login related ones, to the web view url
         *
         * @param webViewUrl The original url the webview had
         * @param deeplinkParameter The deep link url
         * @return The web view url with the merged query parameters
         */
        private fun buildMergedUri(webViewUrl: Uri, deeplinkParameter: HttpUrl): Uri {
            // Remove the login related query parameters
            var deepLinkUrlString = deeplinkParameter.toString().removeQueryParam("postloginmode")
            deepLinkUrlString = deepLinkUrlString.removeQueryParam("postloginurl")
            deepLinkUrlString = deepLinkUrlString.removeQueryParam("demogAuthToken")
            deepLinkUrlString = deepLinkUrlString.removeQueryParam("demogAuthType")
            deepLinkUrlString = deepLinkUrlString.removeQueryParam("redirecturl")

            // Build and finalize
            val deepLinkUri = Uri.parse(deepLinkUrlString)
            val builder = webViewUrl.buildUpon()
            for (keyName in deepLinkUri.getQueryParameterNames()) {
                // appendQueryParameter adds entries rather than replacing them. A key already on
                // the web view URL ends up repeated, and only the first value of each deep link
                // key is copied.
                builder.appendQueryParameter(keyName, deepLinkUri.getQueryParameter(keyName))
            }

            return builder.build()
        }

        /**
         * Returns whether access to a generic MO jump deep link must be checked against the menus.
         *
         * @param deepLinkType the type of deeplink attempting to be checked for support
         * @param activity the activity the deep link points to
         *
         * @return whether the menus have to be checked
         */
        private fun requiresMenuCheck(deepLinkType: BaseFeatureType?, activity: WPAPIActivityIdentifier): Boolean {
            // Only generic MO jump links go through the menu check, and the listed features are
            // exempt from it.
            return if (deepLinkType !== BaseFeatureType.GENERIC_MO_JUMP) {
                false
            } else activity.feature !== WPAPIActivityIdentifier.VideoVisitParticipants().feature
                    && activity.feature !== WPAPIActivityIdentifier.ReportViewer("").feature
                    && activity.feature !== WPAPIActivityIdentifier.LearnMore().feature
                    && activity.feature !== WPAPIActivityIdentifier.BedsideSelfServiceTabletCode().feature
                    && activity.feature !== WPAPIActivityIdentifier.Goals().feature
                    && activity.feature !== WPAPIActivityIdentifier.OrganDonor().feature
                    && activity.feature !== WPAPIActivityIdentifier.PharmacySearch().feature
                    && activity.feature !== WPAPIActivityIdentifier.RefillPreferences().feature
                    && activity.feature !== WPAPIActivityIdentifier.PatientFacingInterops().feature
        }

        /**
         * Parses a string deep link url into a dictionary of parameter key-value pairs
         * @param deepLinkUrl A well formed deep link
         * @return The parsed parameters
         */
        @JvmStatic
        fun getDeepLinkParams(deepLinkUrl: String): Map<DeepLinkParam, Serializable> {
            return DeepLinkRouter.parseDeepLinkParams(deepLinkUrl)
        }

        /**
         * Checks whether the current user can access the deep link url
         */
        @JvmStatic
        fun checkAccessForUrl(deepLinkUrl: String, person: IPEPerson): AccessResult {
            val link: IWPDeepLink = DeepLinkRequest(deepLinkUrl)
            return checkAccess(link, person)
        }

        /**
         * Checks whether the current user can access the deep link
         */
        fun checkAccess(link: IWPDeepLink, person: IPEPerson): AccessResult {
            if (StringUtils.isNullOrEmpty(link.url) || person !is IWPPerson) {
                return AccessResult.UNKNOWN_ERROR
            }

            val sessionStore = PersonProvider.Companion
            if (sessionStore.getAuthenticationStatus() !== WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                return AccessResult.NOT_AUTHENTICATED
            }


            val deepLinkType = DeepLinkRouter.getFeatureType(link)
            if (deepLinkType === BaseFeatureType.UNSUPPORTED) {
                return AccessResult.MISSING_SERVER_UPDATE
            } else if (requiresMenuCheck(deepLinkType, link.apiActivity)) {
                return checkMenuAccess(link, person)
            } else if (!deepLinkType.isServerSupported()) {
                return AccessResult.MISSING_SERVER_UPDATE
            } else if (!deepLinkType.isSecurityEnabled(person)) {
                val loadState = sessionStore.getFeatureLoadStatus(person.accountId)
                if (loadState === IAuthenticationComponentAPI.FeatureLoadStatus.LOADING || loadState === IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                    return AccessResult.SECURITY_NOT_LOADED
                }

                return AccessResult.MISSING_SECURITY
            } else if (!deepLinkType.isFeatureEnabled(person, link)) {
                return AccessResult.UNKNOWN_ERROR
            }

            return AccessResult.ACCESS_ALLOWED
        }

        /**
         * Generically create a deep link object to fire off
         * @param scheme The server URL for the feature.
         * @param feature The feature that the deep links points to.
         * @param params Key-value pairs that represent the query params to be included in the deep link.
         * @return The generated deep link object that points to the feature
         */
        @JvmStatic
        fun createDeepLink(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<String, String>?
        ): DeepLinkRequest {
            return this.createDeepLinkWithOptions(scheme, feature, params, true)
        }

        /**
         * Generically create a deep link object to fire off
         * @param scheme The server URL for the feature.
         * @param feature The feature that the deep links points to.
         * @param params Key-value pairs that represent the query params to be included in the deep link.
         * @param shouldRemoveHtmlEscapes true if any key-value pair that has HTML escaped characters should have those escapes reversed
         * @return The generated deep link object that points to the feature
         */
        fun createDeepLinkWithOptions(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<String, String>?,
            shouldRemoveHtmlEscapes: Boolean
        ): DeepLinkRequest {
            val builder = DeepLinkRequest(scheme + feature.getFeatureString())

            if (params != null) {
                for ((key, value) in params) {
                    builder.addQueryParameter(key, value, shouldRemoveHtmlEscapes)
                }
            }
            return builder
        }

        /**
         * Generically create URL string that is deep link compatible
         * @param scheme The server URL for the feature.
         * @param feature The feature that the deep links points to.
         * @param params Key-value pairs that represent the query params to be included in the deep link.
         * @return The generated deep link url that is comprised of the base URL, the deep link path, and the query parameters
         */
        @JvmStatic
        fun createDeepLinkUrl(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<String, String>?
        ): String {
            return this.createDeepLinkUrlWithOptions(scheme, feature, params, true)
        }

        /**
         * Generically create URL string that is deep link compatible
         * @param scheme The server URL for the feature.
         * @param feature The feature that the deep links points to.
         * @param params Key-value pairs that represent the query params to be included in the deep link.
         * @param shouldRemoveHtmlEscapes true if any key-value pair that has HTML escaped characters should have those escapes reversed
         * @return The generated deep link url that is comprised of the base URL, the deep link path, and the query parameters
         */
        fun createDeepLinkUrlWithOptions(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<String, String>?,
            shouldRemoveHtmlEscapes: Boolean
        ): String {
            if (params == null) {
                // With no params the URL is the scheme joined directly to the feature string, with
                // no separator added here.
                return scheme + feature.getFeatureString() // generates a basic deep link url
            }

            val builder = DeepLinkRequest(scheme + feature.getFeatureString())
            for ((key, value) in params) {
                builder.addQueryParameter(key, value, shouldRemoveHtmlEscapes)
            }

            return builder.getUrl()
        }

        /**
         * checks if deeplink is valid
         */
        @JvmStatic
        fun isValidDeepLink(deepLinkUrl: String?): Boolean {
            return DeepLinkRequest(deepLinkUrl).isValid()
        }

        fun getCoroutineScope(): Deferred<WPAPIDeepLinkExecuteResult?>? {
            return coroutineScope
        }

        /**
         * Sets the job used for fetching deeplink related asynchronous data
         */
        fun setCoroutineScope(scope: Deferred<WPAPIDeepLinkExecuteResult?>?) {
            coroutineScope = scope
        }


        /**
         * Shows an alert when a community related deep link attempts to be executed on a device that does
         * not support community (h2g).
         */
        @JvmStatic
        @JvmOverloads
        fun showH2GUnsupportedAlert(
            context: Context,
            deepLink: DeepLinkRequest,
            onAlertDismissed: DialogFactory.DismissCallback?
        ) {
            // Don't show the alert if the deep link suppresses it.
            if (deepLink.getDeepLinkOptions().contains(DeepLinkOption.SuppressH2GUnsupportedAlert)) {
                return
            }

            var orgName: String? = null
            // If remoteOrgName appears more than once, the last occurrence wins.
            for (p in deepLink.getParameterList()) {
                if ("remoteOrgName".equals(p.getName(), ignoreCase = true)) {
                    orgName = p.getValue()
                }
            }

            val message: String
            if (StringUtils.isNullOrEmpty(orgName)) {
                message = context
                    .getString(R.string.wp_community_deeplink_error_message_no_org_name, WebServer.currentServer?.myChartBrandName)
            } else {
                message = context
                    .getString(R.string.wp_community_deeplink_error_message, WebServer.currentServer?.myChartBrandName, orgName)
            }

            DialogFactory.showAlert(context, null, message, null, onAlertDismissed)
        }
    }
}
