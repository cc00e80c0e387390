package com.brivitra.patientengagement.core.session

import android.content.Context
import androidx.annotation.ColorInt
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI

/**
 * A person whose record the session can show: the signed-in user or a patient the user has access to.
 */
interface IPEPerson {
    /** The name the app calls the person by. */
    val nickname: String?

    fun hasSecurityPoint(securityPoint: String): Boolean

    /** Identifies the person within the session and to the server. */
    val identifier: String

    /** @return the colour that marks the person's things on screen */
    @ColorInt
    fun getColor(context: Context): Int

    /** @return the person's colour, made readable as text on a light background */
    @ColorInt
    fun getTextColor(context: Context): Int

    /** How far the person's features (security points, menus) have loaded after login. */
    val featureLoadStatus: IAuthenticationComponentAPI.FeatureLoadStatus
        get() = IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
}
