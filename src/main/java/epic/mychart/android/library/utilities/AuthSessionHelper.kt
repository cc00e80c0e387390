/*
 * Moves authentication and patient-list results into the process-wide session state.
 * applyAuthResponse copies the response's user data through Gson and installs the copy as
 * PersonProvider.instance. It then pushes server settings, locales, timeouts and allowed hosts
 * into the web server and managers while clearing per-session caches. updatePatientData and
 * notifyPatientAccessChanges turn MyChartPatient lists into PatientData copies and hand them to
 * storePatientData, which writes them to PersonProvider.instance and ContextProvider only once
 * that instance exists. notifyPatientAccessChanges also compares the old and new lists, sends
 * local broadcasts and, when anything changed, refreshes the web session in the background.
 */
package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.utilities.myChartRefApi
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.takeIfTrue
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.file.FileUtil

import epic.mychart.android.library.alerts.AlertManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.PatientData
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.PreloginHelper
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.SpringboardHelper
import epic.mychart.android.library.timer.DeviceTimeoutManager
import epic.mychart.android.library.timer.TicketTimeoutManager
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

import kotlinx.coroutines.launch

/** Helper that performs auth session and patient data updates */
object AuthSessionHelper {

    /**
     * Refreshes the web session, starting a new one if the existing session could not be refreshed.
     * Does nothing if the user context is missing.
     */
    private suspend fun refreshWebSessionInternal(context: Context) {
        val sessionStore = PersonProvider
        val patientFeatureLoadStatus = sessionStore.patientContext?.patient?.featureLoadStatus

        // Skip while the patient's features are still loading or failed to load
        if (patientFeatureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING ||
            patientFeatureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED
        ) {
            return
        }

        // A null load status, as with no patient context, does not stop the refresh. When the
        // existing session cannot be refreshed, a new one is started, which needs a user context;
        // without one the method returns having done nothing.
        if (!WebSessionManager.refreshExistingSession()) {
            val userContext = sessionStore.userContext ?: run {
                return
            }
            WebSessionManager.startSession(context, userContext, sessionStore.patientContext)
        }
    }

    /**
     * Applies the server and user data of a new authentication response to the current session and web server.
     */
    @JvmStatic
    fun applyAuthResponse(context: Context, newAuthResponse: AuthenticateResponse, webServer: WebServer) {
        val serverData = newAuthResponse.serverData
        val userData = newAuthResponse.userData

        // Copy the user & patient data to work with different instances
        val userGson = GsonUtil.getGson(PersonProvider::class.java)
        var personProvider: PersonProvider = userGson.fromJson(userGson.toJson(userData), PersonProvider::class.java)
        val copiedPatientData =
            personProvider.patientData.map {
                // Each patient is round-tripped on its own through a PatientData Gson, so the list
                // stored back holds PatientData objects separate from the response's originals.
                val patientGson = GsonUtil.getGson(PatientData::class.java)
                val copiedPatient: PatientData = patientGson.fromJson(patientGson.toJson(it), PatientData::class.java)
                copiedPatient
            }
        personProvider.patientData = copiedPatientData.toList()
        // The response is pointed at the copy, so from here on it and PersonProvider.instance
        // share one object.
        newAuthResponse.userData = personProvider

        PersonProvider.instance = personProvider

        MyChartManager.setServerUrl(webServer.getUrl())
        InlineEducationContextProvider.getInstance().setEducationContentSourceFlags(serverData.educationContentSourceFlags)
        MyChartManager.setOrganization(webServer)
        CustomStrings.setOrgId(webServer.getOrgId())
        val serverPrimaryLocale = serverData.serverPrimaryLocale
        // The server's primary locale is applied only when it is non-empty and the user holds the
        // MOBILESERVERLOCALESETTINGS security point.
        if (!StringUtils.isNullOrEmpty(serverPrimaryLocale) && personProvider.hasSecurityPoint(
                "MOBILESERVERLOCALESETTINGS"
            )
        ) {
            webServer.setServerLocale(PELocale.fromString(serverPrimaryLocale!!))
        }
        val defaultLocale = serverData.defaultLocale
        val availableLocales = serverData.allowedLocales
        // All three conditions are needed. With a default of "en-US" but an empty allowed list, or
        // without the security point, both locales are reset to null instead.
        if (!StringUtils.isNullOrEmpty(defaultLocale) && availableLocales != null &&
            availableLocales.isNotEmpty() && personProvider.hasSecurityPoint(
                "MOBILESERVERLOCALESETTINGS"
            )
        ) {
            webServer.setLocales(
                context,
                PELocale.fromString(defaultLocale!!),
                PELocale.fromStrings(availableLocales)
            )
        } else {
            webServer.setLocales(context, null, null)
        }
        webServer.setUsingBluetoothBeacons(serverData.isUsingBluetoothBeacons)
        webServer.setFinlandEnv(serverData.isFinlandEnv)
        webServer.setShowNonProductionWarning(serverData.showNonProductionWarning)
        webServer.setRequiresCopyrightLink(serverData.requiresCopyrightLink)
        webServer.setWebServerTechnology(serverData.webServerTechnology)
        MyChartManager.setRedirectToHomeUrl(personProvider.homeUrl)
        DeviceTimeoutManager.setDeviceTimeout(serverData.deviceTimeout)
        TicketTimeoutManager.setTicketTimeout(serverData.ticketTimeout)
        // Per-session state from any previous login is cleared here: springboard, alerts, and
        // temporary and cached files.
        SpringboardHelper.reset()
        AlertManager.getInstance().clear()
        FileUtil.clearTemporaryFiles(context)
        FileUtil.clearCachedFiles(context)
        // The server's host list is passed as a new ArrayList rather than the original list.
        webServer.setAllowedHosts(ArrayList(serverData.allowedHosts))
        // The web server is initialized before the person provider is applied to it and before
        // pre-login state is cleared.
        PreloginHelper.initializeWebServer(context, webServer)
        PreloginHelper.applyPersonProvider(webServer, personProvider)
        PreloginHelper.clearPreLoginState()
        if (PersonProvider.isServiceAvailable(
                EpicServicesAvailable2019.H2GAffiliateBranding
            )
        ) {
            PreloginHelper.showAffiliateBranding()
        }
        // Runs last, after the org id and server URL have been set above, so the
        // linked-organization check sees the new values.
        LinkedOrganizationStorage.checkForServerUrlChanges(
            context,
            CustomStrings.getOrgId(),
            MyChartManager.getUrlForWebServices()
        )
    }

    /**
     * Converts each patient to PatientData through a Gson round trip and stores the list as it is.
     * Unlike notifyPatientAccessChanges, it does no comparison, broadcasting or session refresh.
     */
    @JvmStatic
    fun updatePatientData(patients: List<MyChartPatient>) {
        val adaptedPatientData = patients.map {
            val gson = GsonUtil.getGson(PatientData::class.java)
            val copiedPatient: PatientData = gson.fromJson(gson.toJson(it), PatientData::class.java)
            copiedPatient
        }
        storePatientData(adaptedPatientData)
    }

    @JvmStatic
    fun notifyPatientAccessChanges(patients: List<MyChartPatient>, context: Context) {
        val sessionStore = PersonProvider
        val isPatientAccessUpdatesServiceAvailable = sessionStore.isServiceAvailable(EpicServicesAvailable2024.PATIENT_ACCESS_UPDATES)
        // Updates are ignored only when the patient-access-updates service is available and the
        // ref API exists and returns true; a null ref API means they are processed.
        val shouldIgnoreUpdates = isPatientAccessUpdatesServiceAvailable &&
            myChartRefApi?.shouldIgnorePatientAccessUpdates(context) == true
        if (takeIfTrue(shouldIgnoreUpdates) != null) return

        // Without a current user, nothing is stored, broadcast or refreshed.
        val currentUser = sessionStore.instance ?: return
        val updatedPatientData = mutableListOf<PatientData>()

        // Keep the current patient first, followed by copies of the linked patients
        currentUser.patient?.let { proxyPatient ->
            if (proxyPatient is PatientData) {
                updatedPatientData.add(proxyPatient)
            }
        }

        val linkedPatientData = patients.map {
            val gson = GsonUtil.getGson(PatientData::class.java)
            val copiedPatient: PatientData = gson.fromJson(gson.toJson(it), PatientData::class.java)
            copiedPatient
        }
        updatedPatientData.addAll(linkedPatientData)

        // The snapshot is taken before storing, so the comparison pits the previous list against
        // the new one.
        val oldPatientData = currentUser.getPatientDataSnapshot()
        storePatientData(updatedPatientData)

        val areThereChanges = broadcastPatientChanges(context, oldPatientData, updatedPatientData)
        if (areThereChanges) {
            // The refresh is launched on the process lifecycle scope, so this method returns
            // before it finishes and the work is not tied to any screen.
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                refreshWebSessionInternal(context)
            }
        }
    }

    /**
     * Compares the lists position by position and returns whether anything changed. For example,
     * old [A active, B] and new [A inactive, B] set only the access flag, so one
     * patientAccessesUpdated broadcast goes out and true is returned. A size difference, or a
     * different identifier at the same index as after a reorder, sets both flags.
     */
    private fun broadcastPatientChanges(
        context: Context,
        oldPatientData: List<PatientData>,
        newPatientData: List<PatientData>
    ): Boolean {
        // Two empty lists count as unchanged and send nothing.
        if (oldPatientData.isEmpty() && newPatientData.isEmpty()) return false

        var patientAccessesChanged = false
        var patientNamesChanged = false

        if (oldPatientData.size != newPatientData.size) {
            patientAccessesChanged = true
            patientNamesChanged = true
        } else {
            for ((i, oldPatient) in oldPatientData.withIndex()) {
                val newPatient = newPatientData[i]
                if (oldPatient.identifier != newPatient.identifier) {
                    patientAccessesChanged = true
                    patientNamesChanged = true
                } else {
                    if (oldPatient.isAccessActive(true) != newPatient.isAccessActive(true)) {
                        patientAccessesChanged = true
                    }
                    if (oldPatient.nickname != newPatient.nickname) {
                        patientNamesChanged = true
                    }
                    if (oldPatient.fullname != newPatient.fullname) {
                        patientNamesChanged = true
                    }
                }
            }
        }

        if (patientAccessesChanged || patientNamesChanged) {
            // The access broadcast goes out for either kind of change. The personal-preferences
            // broadcast goes out only when a nickname, full name or identifier differs, or the
            // sizes do.
            BroadcastManager.sendLocalBroadcast(context, Intent("patientAccessesUpdated"))
            if (patientNamesChanged) {
                BroadcastManager.sendLocalBroadcast(
                    context,
                    Intent("com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED")
                )
            }
        }

        return patientAccessesChanged || patientNamesChanged
    }

    /**
     * Replaces the current instance's patient list and passes the same list, with the current
     * server, to ContextProvider. With no instance neither happens, but the Bluetooth step below
     * still runs.
     */
    private fun storePatientData(patientData: List<PatientData>) {
        val sessionStore = PersonProvider
        sessionStore.instance?.let {
            it.patientData = patientData.toList()
            ContextProvider.getInstance().updatePatients(
                WebServer.currentServer,
                sessionStore.instance,
                patientData
            )
        }

        // If the bluetooth feature flag is on, then try to resume syncing with the BLE service based
        // on the current patient
        if (BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION.isFeatureEnabled) {
            // Syncing resumes only when a linked account is stored for the current org and
            // patient; its link id selects the account loaded for the Bluetooth Low Energy source.
            LinkedOrganizationStorage.getMapForCurrentOrgAndPatient()?.let {
                FlowsheetReadingsSyncer.loadAccount(
                    it.getLinkId(),
                    FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY,
                )
            }
        }
    }
}
