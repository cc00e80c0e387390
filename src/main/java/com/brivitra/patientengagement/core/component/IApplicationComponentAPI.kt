package com.brivitra.patientengagement.core.component

import android.content.Context
import android.graphics.drawable.Drawable
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.session.UserContext

/**
 * What the hosting application tells the components about itself and the signed-in session.
 */
interface IApplicationComponentAPI : IComponentAPI {
    fun getApplicationKey(): String

    fun getDeviceId(): String

    fun getCurrentLocale(): PELocale

    /**
     * True when requests carry the "EpicMyChart-Android" product name in their User-Agent.
     */
    fun usesMyChartUserAgent(): Boolean

    fun getAppName(context: Context): String

    val userContext: UserContext?

    /**
     * True when web pages are opened through a web session.
     */
    fun isWebSessionToolOn(): Boolean

    fun shouldHideOrgSelection(context: Context): Boolean

    fun isBrandedApp(): Boolean

    fun areAnimationsDisabled(): Boolean

    /**
     * The branded still image behind the welcome onboarding when animations are off.
     */
    fun getOnboardingBackgroundDrawable(): Drawable?
}
