package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

/**
 * Loads from the server what a deep link needs before it can be followed (the link's DataLoader param).
 */
interface IDeepLinkLoader : Serializable {
    /**
     * Loads the data for [deepLink]; [callBack] gets whether the link can now be followed.
     */
    fun load(deepLink: IDeepLink, callBack: (Boolean) -> Unit)

    /**
     * @return the link to follow with the loaded data (the same link when there is none)
     */
    fun applyPushDetails(deepLink: IDeepLink): IDeepLink
}
