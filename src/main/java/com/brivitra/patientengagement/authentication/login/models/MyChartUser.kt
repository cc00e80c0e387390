/*
 * Models the signed-in user as Gson reads it from the server, and derives session values from
 * those raw fields. Each per-year feature bitmask arrives as a Long and is decoded into an EnumSet
 * on first read. The "Ticket" string and "Method" together build a lazily created SessionTicket,
 * which getToken and setToken then read and update. The session affinity cookie is visible only
 * while login-with-central is on. Patient-facing members resolve to the first PatientAccesses
 * entry only when isPatient is true, and the device id and locale are fetched from the application
 * component API on every read.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Bitmap
import com.brivitra.patientengagement.authentication.models.SessionTicket
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.ErrorUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.annotations.SerializedName
import java.util.EnumSet

open class MyChartUser : MyChartPerson(), IPEUser, IPEPatientIndex {

    @SerializedName("BannerLogoFileName")
    var bannerLogoFileName: String? = null

    @SerializedName("AllowedHosts")
    var allowedHosts: List<String> = ArrayList()

    @SerializedName("Available2011Features")
    private var _available2011Features: Long = 0
    @delegate:Transient
    val available2011Features: EnumSet<EpicServicesAvailable2011> by lazy {
        EpicServicesAvailable2011.toEnumSet(_available2011Features)
    }

    @SerializedName("Available2012Features")
    private var _available2012Features: Long = 0
    @delegate:Transient
    val available2012Features: EnumSet<EpicServicesAvailable2012> by lazy {
        EpicServicesAvailable2012.toEnumSet(_available2012Features)
    }

    @SerializedName("Available2013Features")
    private var _available2013Features: Long = 0
    @delegate:Transient
    val available2013Features: EnumSet<EpicServicesAvailable2013> by lazy {
        EpicServicesAvailable2013.toEnumSet(_available2013Features)
    }

    @SerializedName("Available2014Features")
    private var _available2014Features: Long = 0
    @delegate:Transient
    val available2014Features: EnumSet<EpicServicesAvailable2014> by lazy {
        EpicServicesAvailable2014.toEnumSet(_available2014Features)
    }

    @SerializedName("Available2015Features")
    private var _available2015Features: Long = 0
    @delegate:Transient
    val available2015Features: EnumSet<EpicServicesAvailable2015> by lazy {
        EpicServicesAvailable2015.toEnumSet(_available2015Features)
    }

    @SerializedName("Available2016Features")
    private var _available2016Features: Long = 0
    @delegate:Transient
    val available2016Features: EnumSet<EpicServicesAvailable2016> by lazy {
        EpicServicesAvailable2016.toEnumSet(_available2016Features)
    }

    @SerializedName("Available2017Features")
    private var _available2017Features: Long = 0
    @delegate:Transient
    val available2017Features: EnumSet<EpicServicesAvailable2017> by lazy {
        EpicServicesAvailable2017.toEnumSet(_available2017Features)
    }

    @SerializedName("Available2018Features")
    private var _available2018Features: Long = 0
    @delegate:Transient
    val available2018Features: EnumSet<EpicServicesAvailable2018> by lazy {
        EpicServicesAvailable2018.toEnumSet(_available2018Features)
    }

    @SerializedName("Available2019Features")
    private var _available2019Features: Long = 0
    @delegate:Transient
    val available2019Features: EnumSet<EpicServicesAvailable2019> by lazy {
        EpicServicesAvailable2019.toEnumSet(_available2019Features)
    }

    @SerializedName("Available2020Features")
    private var _available2020Features: Long = 0
    @delegate:Transient
    val available2020Features: EnumSet<EpicServicesAvailable2020> by lazy {
        EpicServicesAvailable2020.toEnumSet(_available2020Features)
    }

    @SerializedName("Available2021Features")
    private var _available2021Features: Long = 0
    @delegate:Transient
    val available2021Features: EnumSet<EpicServicesAvailable2021> by lazy {
        EpicServicesAvailable2021.toEnumSet(_available2021Features)
    }

    @SerializedName("Available2022Features")
    private var _available2022Features: Long = 0
    @delegate:Transient
    val available2022Features: EnumSet<EpicServicesAvailable2022> by lazy {
        EpicServicesAvailable2022.toEnumSet(_available2022Features)
    }

    @SerializedName("Available2023Features")
    private var _available2023Features: Long = 0
    @delegate:Transient
    val available2023Features: EnumSet<EpicServicesAvailable2023> by lazy {
        EpicServicesAvailable2023.toEnumSet(_available2023Features)
    }

    @SerializedName("Available2024Features")
    private var _available2024Features: Long = 0
    @delegate:Transient
    val available2024Features: EnumSet<EpicServicesAvailable2024> by lazy {
        EpicServicesAvailable2024.toEnumSet(_available2024Features)
    }

    @SerializedName("Available2025Features")
    private var _available2025Features: Long = 0
    @delegate:Transient
    val available2025Features: EnumSet<EpicServicesAvailable2025> by lazy {
        EpicServicesAvailable2025.toEnumSet(_available2025Features)
    }

    @SerializedName("IsAdmitted")
    private var isAdmitted: Boolean = false

    @SerializedName("IsCareCompanionProxy")
    private var isInED: Boolean = false

    @SerializedName("IsCareCompanionEnrolled")
    var isCareCompanionEnrolled: Boolean = false
        private set

    @SerializedName("IsPatient")
    var isPatient: Boolean = false

    @SerializedName("NowContextID")
    private var nowContextId: String? = null

    @SerializedName("AuthUsername")
    override var username: String = ""

    @SerializedName("SSOUsernameForCache")
    var ssoUsernameForCache: String? = null

    @SerializedName("LaunchedForTheUserContext")
    var isLaunchedForTheUserContext: Boolean = false

    /**
     * Declared val with a false default, yet Gson still fills it from JSON because it writes
     * fields reflectively.
     */
    @SerializedName("IsRestrictedToProxySubject")
    override val isRestrictedToProxySubjectAccess: Boolean = false

    /**
     * Switching this off also clears the stored cookie, so switching it back on does not bring
     * back an earlier cookie.
     */
    private var isLoginWithCentral: Boolean = false
        set(isLoginWithCentral) {
            field = isLoginWithCentral

            if (!field) {
                this.sessionAffinityCookie = null
            }
        }

    override fun setIsLoginWithCentral(value: Boolean) {
        isLoginWithCentral = value
    }

    /**
     * Whatever is stored, reads give null while isLoginWithCentral is false.
     */
    override var sessionAffinityCookie: String? = null
        get() = if (isLoginWithCentral) field else null

    /**
     * Guards against re-entry: the ticket initializer reads unencryptedTicketValue, whose getter
     * would otherwise read ticket again and recurse into the still-uninitialized lazy.
     */
    private var ticketIsInitializing: Boolean = false

    // While the ticket is being created the raw value comes from the field; afterwards from the ticket.
    @SerializedName("Ticket")
    private var unencryptedTicketValue: String? = null
        get() {
            if (ticketIsInitializing) {
                return field
            } else {
                return ticket?.unencryptedValue
            }
        }

        set(value) {
            // The backing field is set before this.ticket is touched, so that if this access is
            // the one that runs the lazy initializer, the ticket is built from the new value.
            field = value
            this.ticket?.updateTicket(value)
        }

    /**
     * Built once on first access. A blank or null raw value is treated as no ticket; StringUtils.takeIfNotNullOrWhitespace
     * is relied on to give null for those cases. The finally resets the flag even if the
     * SessionTicket constructor throws.
     */
    @delegate:Transient
    val ticket: SessionTicket? by lazy {
        try {
            ticketIsInitializing = true
            val unencryptedTicketValue = StringUtils.takeIfNotNullOrWhitespace(this.unencryptedTicketValue)
            if (unencryptedTicketValue == null)
                null
            else
                SessionTicket(unencryptedTicketValue, selectedEncryptionMethod)
        } finally {
            ticketIsInitializing = false
        }
    }

    /**
     * Read only when the lazy ticket is built, so it must be in place (normally from Gson) before
     * the first access to ticket. Later changes do not reach an existing ticket.
     */
    @SerializedName("Method")
    internal var selectedEncryptionMethod: TicketEncryptionMethod = TicketEncryptionMethod.NO_ENCRYPTION

    @SerializedName("MyChartBrandingConfigurationUrl")
    var myChartBrandingConfigurationUrl: String? = null

    @SerializedName("PatientAccesses")
    var patientData: List<MyChartPatient> = ArrayList()

    /**
     * Looked up on every read, with no caching. It is null when the Application component API is
     * not registered or reports no current locale.
     */
    override val commandLocaleString: String?
        get() {
            val iApplicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Application, IApplicationComponentAPI::class.java
            ) as IApplicationComponentAPI?
            if (iApplicationComponentAPI != null) {
                val peLocale = iApplicationComponentAPI.getCurrentLocale()
                if (peLocale != null) {
                    return peLocale.getLocaleCode()
                }
            }
            return null
        }

    /**
     * Also resolved on every read. It falls back to an empty string when the component API or its
     * device id is missing.
     */
    override val deviceID: String
        get() {
            val iApplicationComponentAPI = ComponentAPIProvider
                .getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java
                ) as IApplicationComponentAPI?
            if (iApplicationComponentAPI != null) {
                val deviceId = iApplicationComponentAPI.getDeviceId()
                if (deviceId != null) {
                    return deviceId
                }
            }
            return ""
        }

    /**
     * Prefers the current patient's name and falls back to legalName when that name is null or
     * whitespace. For example, a patient name of "  " returns legalName.
     */
    override val fullname: String
        get() {
            var currentPatientName = StringUtils.takeIfNotNullOrWhitespace(patient?.fullname)
            if (currentPatientName == null) {
                currentPatientName = legalName
            }
            return currentPatientName
        }

    /**
     * Pairs with patientIndex: when isPatient is true this is patientData's first entry and the
     * index is 0; otherwise it is null and the index is -1.
     */
    override val patient: IPEPatient?
        get() = if (isPatient) patientData.firstOrNull() else null

    override val patientIndex: Int
        get() = if (isPatient) 0 else -1

    /**
     * Returns "" when there is no ticket or the token type is neither of the two handled types.
     * For MyChartLegacyTicket it joins username, ticket value and encryption method value with
     * colons, so username "u", value "t" and method value "m" give "u:t:m". OAuth2 returns the
     * bare ticket value.
     */
    override fun getToken(tokenType: TokenType): String {
        if (this.ticket == null) {
            return ""
        }

        return when (tokenType) {
            TokenType.MyChartLegacyTicket -> {
                if (this.ticket != null)
                    username + ":" + this.ticket?.value + ":" + this.ticket?.encryptionMethod?.value
                else
                    ""
            }

            TokenType.OAuth2 -> {
                if (this.ticket != null)
                    this.ticket?.value ?: ""
                else
                    ""
            }

            else -> ""
        }
    }

    /**
     * Always reports no timeout after calling ErrorUtil.reportError().
     */
    override fun isTimeout(): Boolean {
        ErrorUtil.reportError()
        return false
    }

    /**
     * tokenType is not consulted, and when no ticket exists the call does nothing.
     */
    override fun setToken(value: String, tokenType: TokenType) {
        this.ticket?.updateTicket(value)
    }

    /**
     * Updates the current patient, when there is one, before the inherited person fields. The same
     * order is used for nickname and photo below.
     */
    override fun updateColorIndex(value: Int) {
        patient?.updateColorIndex(value)
        super.updateColorIndex(value)
    }

    override fun updateNickname(value: String?) {
        patient?.updateNickname(value)
        super.updateNickname(value)
    }

    override fun updatePhoto(value: Bitmap?) {
        patient?.updatePhoto(value)
        super.updatePhoto(value)
    }
}
