package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The server's answer to a push notification details request.
 */
class GetPushNotificationDetailsResponse(
    @SerializedName("PushDetails") val pushDetails: PushNotificationDetails?
) : Serializable
