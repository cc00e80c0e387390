package com.brivitra.patientengagement.core.deeplink

import android.content.Context

/**
 * Shows the alert for a deep link of another organization than the one signed in to (the link's AlertProvider param).
 */
interface IDeepLinkAlertProvider {
    fun showMismatchedOrgAlert(context: Context, deepLink: IDeepLink)
}
