package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

/**
 * Where a deep link came from.
 */
sealed class DeepLinkContext : Serializable {
    /**
     * notificationId is always present. siteId may be null.
     */
    class PushNotification(val notificationId: String, val siteId: String?) : DeepLinkContext()

    object PreLoginInternalDeeplink : DeepLinkContext()
}
