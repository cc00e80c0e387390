/*
 * The host's and the user's part of a run (tests and the start command only). Android, the host, brings up each
 * screen the app starts (Robolectric records a started activity; this driver creates it, as a device would); the
 * user starts the app from the launcher, picks the organization from the stand-in's phonebook, types username and
 * password and taps Log in. The app's own classes do the rest: the Application, SplashActivity, LoginActivity, the
 * login completion and the main screen it opens.
 */
package com.brivitra.patientengagement.stubs.host

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.JobIntentService
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.onboarding.service.EulaService
import com.brivitra.patientengagement.onboarding.service.PrivacyPolicyService
import com.brivitra.patientengagement.stubs.server.TestServer
import epic.mychart.android.library.R
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.SplashActivity
import epic.mychart.android.library.utilities.IntentLauncher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.concurrent.thread

class PortalDriver(private val rule: ComposeTestRule, val server: TestServer = PortalHost.startServer()) : AutoCloseable {
    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** The screen in front. */
    val activity: Activity get() = controllers.last().get()

    init {
        PortalHost.useServer(ApplicationProvider.getApplicationContext(), server)
    }

    /**
     * The user opens the app from the launcher: SplashActivity through the Application, on to the login screen once
     * the phonebook is loaded. [onboarded]: the user went through the onboarding before (its welcome page's consents
     * and its end, recorded by the app's own onboarding calls); false: the splash screen opens the onboarding.
     * [welcomed]: the user finished the home page's welcome step before.
     */
    fun start(onboarded: Boolean = true, intent: Intent = launcherIntent(), welcomed: Boolean = onboarded): Activity {
        onboardedBefore(onboarded, welcomed)
        launch(intent)
        return next("the screen after the splash screen")
    }

    /** What the user went through before this start, recorded by the app's own calls (see [start]). */
    fun onboardedBefore(onboarded: Boolean = true, welcomed: Boolean = onboarded) {
        if (onboarded) {
            EulaService.recordConsent()
            PrivacyPolicyService.recordConsent()
            getMyChartRefComponentAPI()!!.moveToNextPage()
        }
        if (welcomed) {
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)!!
                .markOnboardingComplete(ApplicationProvider.getApplicationContext())
        }
    }

    /** On the login screen: picks [organization], enters the credentials, taps Log in; returns the screen after. */
    fun logIn(username: String = USERNAME, password: String = PASSWORD,
              organization: String = server.state.organization.get("name").asString): Activity {
        submit(username, password, organization)
        return next("the screen after login")
    }

    /** As [logIn], but stays on the login screen (for a refused login). */
    fun submit(username: String = USERNAME, password: String = PASSWORD,
               organization: String = server.state.organization.get("name").asString) {
        check(activity is LoginActivity) { "not on the login screen but on ${activity.javaClass.simpleName}" }
        waitUntil("the organization list") { rule.onAllNodes(hasText(organization, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(organization, substring = true).performClick()
        enter(0, username)
        enter(1, password)
        rule.onNodeWithText(activity.getString(epic.mychart.android.library.R.string.wp_login_log_in)).performScrollTo().performClick()
        idle()
    }

    /** Launcher, login screen, seeded user: ends on the main screen. */
    fun signIn(): Activity {
        start()
        return logIn().also { check(PersonProvider.instance != null) { "no signed-in user" } }
    }

    /** Signed in, the user taps a Health Links link: returns the Health Links screen once [shown] is on it. */
    fun openHealthLinks(shown: Int = R.id.wp_health_links_root): Activity {
        DeepLinkManager.executeDeepLinkObject(signIn(), DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, null))
        val links = next("Health Links")
        waitUntil("the account", 5000) { links.findViewById<View>(shown)?.isShown == true }
        return links
    }

    /**
     * The device's job scheduler runs the pending job of [service], a JobIntentService, off the main thread: the
     * service handles [work], the work the app enqueued (Robolectric's scheduler keeps the job, not its work item).
     */
    fun runEnqueuedWork(service: Class<out JobIntentService>, work: Intent = Intent()) {
        val jobs = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(JobScheduler::class.java)!!
        val job = jobs.allPendingJobs.singleOrNull { it.service.className == service.name } ?: error("no ${service.simpleName} job enqueued")
        jobs.cancel(job.id)
        val instance = Robolectric.buildService(service).create().get()
        thread { ReflectionHelpers.callInstanceMethod<Any?>(instance, "onHandleWork", ClassParameter.from(Intent::class.java, work)) }
    }

    /** Brings up the screen [intent] names, as Android does for a started activity. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        dropFinished()
        controllers += Robolectric.buildActivity(type, intent).setup()
        idle()
        return activity
    }

    /** The screen in front is made again, as after a rotation. */
    fun recreate(): Activity {
        controllers.last().recreate()
        idle()
        return activity
    }

    /** The screens in front finished: Android brings back the one below them, which resumes. */
    fun back() {
        dropFinished()
        controllers.last().pause().resume()
        idle()
    }

    /** Android destroys finished screens. */
    private fun dropFinished() = controllers.removeAll { it.get().isFinishing && runCatching { it.pause().stop().destroy() }.let { true } }

    /** Waits until the app starts its next screen, then brings it up. */
    fun next(what: String): Activity {
        var started: Intent? = null
        waitUntil(what) { started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity; started != null }
        return launch(started!!)
    }

    /** Lets the app run (its main thread, its screens, its calls to the stand-in) until [done], for [timeoutMillis]. */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** True when the screen in front shows [text] (in a view or a composable), in part. */
    fun shows(text: String): Boolean = viewShows(activity.window.decorView, text) ||
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    private fun viewShows(view: View, text: String): Boolean = view.isShown && ((view is TextView && view.text.contains(text)) ||
        (view is ViewGroup && (0 until view.childCount).any { viewShows(view.getChildAt(it), text) }))

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    private fun enter(field: Int, text: String) {
        val node = rule.onAllNodes(hasSetTextAction())[field]
        node.performTextClearance()
        if (text.isNotEmpty()) node.performTextInput(text)
    }

    /** Logs out through the app when signed in, closes the screens and stops the stand-in. */
    override fun close() {
        if (PersonProvider.instance != null && controllers.isNotEmpty()) IntentLauncher.logout(activity)
        controllers.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        // The screens' composition ends on the main thread: left queued, its recomposer stays busy in the next test.
        idle()
        server.stop()
    }

    companion object {
        const val USERNAME = "pat.jones"
        const val PASSWORD = "Secret#1"

        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext<android.app.Application>(), SplashActivity::class.java.name)
    }
}
