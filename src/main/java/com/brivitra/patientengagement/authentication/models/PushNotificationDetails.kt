package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * What the server tells about a push notification: the deep link it opens and the patient record it is for.
 */
class PushNotificationDetails(
    @SerializedName("NotificationID") val id: String?,
    @SerializedName("FocusWPR") val focusWpr: String?,
    @SerializedName("DeepLinkUrl") val deepLinkUrl: String?
) : Serializable {
    /**
     * @return true when the details name a link or a patient record
     */
    fun notEmpty(): Boolean = !deepLinkUrl.isNullOrEmpty() || !focusWpr.isNullOrEmpty()
}
