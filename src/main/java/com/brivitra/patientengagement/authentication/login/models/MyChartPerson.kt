package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPerson
import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.api.interfaces.IWPPerson

/** A person on the account as the server sends it: the signed-in user or a patient the user can access. */
open class MyChartPerson : IPEPerson, IWPPerson {

    @SerializedName("AccountId")
    @JvmField
    var accountId: String? = null

    /**
     * Empty string, not null, when the reply omits LegalName.
     */
    @SerializedName("LegalName")
    var legalName: String = ""

    /** The person's full name, as the server sends it. */
    open val fullname: String?
        get() = legalName

    /**
     * Changed only through updateNickname, which may set it to null.
     */
    @SerializedName("Nickname")
    final override var nickname: String? = null
        private set

    /** The server this person's session lives on; a login sent elsewhere is redirected here. */
    @SerializedName("HomeUrl")
    var homeUrl: String = ""

    /** The account id as the server encrypts it for links, when it sends one. */
    @SerializedName("EncryptedIdentifier")
    val encryptedIdentifier: String? = null

    /** Whether the account id names a patient record or a relationship. */
    @SerializedName("AccountIdType")
    val accountIdType: IAuthenticationComponentAPI.IDType = IAuthenticationComponentAPI.IDType.WPR_ID

    /**
     * Empty when the reply omits it, and then every hasSecurityPoint check is false. Matching is
     * exact and case-sensitive.
     */
    @SerializedName("SecurityPoints")
    private var securityPoints: List<String> = ArrayList()

    @SerializedName("ColorIndex")
    private var colorIndex: Int = 0

    /**
     * Never parsed. It is set only by updatePhoto and lost when the object is parsed again.
     */
    @Transient
    private var photo: Bitmap? = null

    override fun hasSecurityPoint(securityPoint: String): Boolean = securityPoints.contains(securityPoint)

    /**
     * Empty string when accountId is null.
     */
    override val identifier: String
        get() = accountId.orEmpty()

    override fun getColor(context: Context): Int {
        val colors = context.resources.obtainTypedArray(R.array.wp_person_colors)
        // floorMod keeps any index in range. With 8 colors, -1 gives 7 and 9 gives 1. An empty
        // color array would throw ArithmeticException.
        val color = colors.getColor(Math.floorMod(colorIndex, colors.length()), 0)
        // The TypedArray must be recycled after use. The color is read before this, so the return
        // value is unaffected.
        colors.recycle()
        return color
    }

    /**
     * 4.5:1 is the WCAG AA minimum contrast ratio for normal text.
     */
    override fun getTextColor(context: Context): Int = ColorUtils.ensureContrast(context, getColor(context), Color.WHITE, true, 4.5)

    open fun updateColorIndex(value: Int) {
        colorIndex = value
    }

    open fun updateNickname(value: String?) {
        nickname = value
    }

    open fun updatePhoto(value: Bitmap?) {
        photo = value
    }

    /**
     * Transient, so every newly parsed person starts at UNKNOWN until updateFeatureLoadStatus
     * runs.
     */
    @Transient
    final override var featureLoadStatus = IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
        private set

    fun updateFeatureLoadStatus(value: IAuthenticationComponentAPI.FeatureLoadStatus) {
        featureLoadStatus = value
    }

    override fun getAccountId(): String? = accountId
}
