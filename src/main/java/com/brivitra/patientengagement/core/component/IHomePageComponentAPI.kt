package com.brivitra.patientengagement.core.component

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext

/**
 * The home page component: the home page screen, its feed and menus, and its onboarding state.
 */
interface IHomePageComponentAPI : IComponentAPI {
    /**
     * The first screen laid over the home page when it opens.
     */
    enum class HomepageOverlayType(val id: Int) {
        /**
         * Ids are explicit and looked up by fromId, so changing one changes how ids already passed
         * around are read.
         */
        NONE(0),
        USE_DEFAULT_LOGIC(1),
        ONBOARDING_SCREEN(2),
        PROXY_SPLASH_SCREEN(3);

        /**
         * fromId maps an unknown id to NONE, not to USE_DEFAULT_LOGIC. For example, fromId(7)
         * gives NONE.
         */
        companion object {
            @JvmStatic
            fun fromId(id: Int): HomepageOverlayType = entries.firstOrNull { it.id == id } ?: NONE
        }
    }

    fun shouldSkipOnboarding(context: Context, userContext: UserContext): Boolean

    fun markOnboardingComplete(context: Context)

    fun reloadHomePageMenu(context: Context)

    fun notifyFeedInvalidated(context: Context)

    /**
     * Reloads the home page's menus and feed.
     */
    fun refreshHomePage(context: Context)

    /**
     * Opens the home page screen.
     */
    fun launchHomePage(context: Context)

    /**
     * Drops the menus kept for the session.
     */
    fun clearCache(context: Context)

    /**
     * Drops the feed kept for the session.
     */
    fun clearFeed(context: Context)

    /**
     * Needs a non-null user context and person, unlike most of the calls here.
     */
    fun setFeedPerson(view: View, uc: UserContext, ipePerson: IPEPerson)

    /**
     * The home page, menu-audit and shortcut checks are separate results, so each must be asked
     * for on its own.
     */
    fun checkHomePageAccess(userContext: UserContext?): ComponentAccessResult

    fun checkHomePageMenuAudit(userContext: UserContext?): ComponentAccessResult

    fun checkShortcutPersonalizationAccess(userContext: UserContext): ComponentAccessResult

    fun createMyChartCentralFragment(userContext: UserContext?, ipePerson: IPEPerson?): Fragment?

    /**
     * @return the home page screen, or null when the user has no access to it
     */
    fun createHomepageOverlay(userContext: UserContext?, homepageOverlayType: HomepageOverlayType, ipePerson: IPEPerson?): Fragment?

    fun createFeedView(context: Context, parent: Fragment, userContext: UserContext): View

    /**
     * Same as the Fragment overload, for a feed placed directly in an activity.
     */
    fun createFeedView(context: Context, parent: FragmentActivity, userContext: UserContext): View

    fun createShortcutPersonalizationFragment(userContext: UserContext, patientContext: PatientContext?, context: Context): MyChartWebViewFragment

    fun getShortcutPersonalizationTitle(patientContext: PatientContext?, context: Context): String
}
