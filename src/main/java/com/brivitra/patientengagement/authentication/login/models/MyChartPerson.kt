package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.session.IPEPerson
import com.google.gson.annotations.SerializedName

/** A person on the account as the server sends it: the signed-in user or a patient the user can access. */
open class MyChartPerson : IPEPerson {

    @SerializedName("AccountId")
    @JvmField
    var accountId: String? = null

    @SerializedName("LegalName")
    var legalName: String = ""

    @SerializedName("Nickname")
    final override var nickname: String? = null
        private set

    /** The server this person's session lives on; a login sent elsewhere is redirected here. */
    @SerializedName("HomeUrl")
    var homeUrl: String = ""

    @SerializedName("SecurityPoints")
    private var securityPoints: List<String> = ArrayList()

    @SerializedName("ColorIndex")
    private var colorIndex: Int = 0

    @Transient
    private var photo: Bitmap? = null

    override fun hasSecurityPoint(securityPoint: String): Boolean = securityPoints.contains(securityPoint)

    open fun updateColorIndex(value: Int) {
        colorIndex = value
    }

    open fun updateNickname(value: String?) {
        nickname = value
    }

    open fun updatePhoto(value: Bitmap?) {
        photo = value
    }
}
