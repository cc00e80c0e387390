package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.google.gson.annotations.SerializedName

/** Reply to an authenticate call: the outcome, and on success the signed-in user's data. */
class AuthenticateResponse {

    /**
     * Null when the reply omits LoginStatus or sends a name with no matching LoginStatus constant.
     */
    @SerializedName("LoginStatus")
    val loginStatus: LoginStatus? = null

    @SerializedName("ServerData")
    val serverData: ServerData = ServerData()

    /**
     * Stays unset when the reply has no UserData, and reading it then throws.
     */
    @SerializedName("UserData")
    lateinit var userData: MyChartUser
}
