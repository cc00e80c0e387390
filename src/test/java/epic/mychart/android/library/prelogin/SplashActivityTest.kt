/*
 * Tests start the app through PortalDriver, either from the launcher or from a link aimed at
 * SplashActivity, and check which screen comes first and which follows. Robolectric records every
 * started activity. Some tests therefore drain that queue with nextStartedActivity, so that later
 * checks see only what starts afterwards.
 */
package epic.mychart.android.library.prelogin

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.onboarding.PreLoginOnboardingActivity
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.general.PersonProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app starts from the launcher (Application, MyChartManager.initialize, SplashActivity) on the login screen; a link opens its screen after login. */
@RunWith(AndroidJUnit4::class)
class SplashActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    /**
     * Targets SplashActivity by class name, so the link needs no intent filter to resolve.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setClassName(ApplicationProvider.getApplicationContext<android.app.Application>(), SplashActivity::class.java.name)

    @Test
    fun startReachesLoginScreenWithTheOrganizations() {
        val login = driver.start()
        assertTrue(login is LoginActivity)
        // The organization list fills in after the screen appears, so its text is polled for.
        driver.waitUntil("the organization list") { driver.shows("Riverside Health") }
    }

    @Test
    fun linkOpensItsScreenAfterLogin() {
        assertTrue(driver.start(intent = link("patientportal://healthlinks")) is LoginActivity)
        // the link waits for the login (it also opened the login screen for the organization it was given)
        while (shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity != null) continue
        // logIn returns the screen that follows the login; getting HealthLinksActivity there shows
        // the held link was opened.
        assertEquals(HealthLinksActivity::class.java, driver.logIn().javaClass)
    }

    @Test
    fun firstStartOpensOnboarding() {
        driver.launch(PortalDriver.launcherIntent())
        var started: Intent? = null
        // Each call takes one recorded start; the lambda keeps it in started so it can be checked
        // after the wait.
        driver.waitUntil("the onboarding") { started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity; started != null }
        assertEquals(PreLoginOnboardingActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun tokenLinkLogsInWithoutTheForm() {
        // The stub server opens a session for the user; its token goes into the link beside
        // orgId=1001.
        val token = driver.server.state.openSession(PortalDriver.USERNAME)
        assertTrue(driver.start(intent = link("patientportal://tokenlogin?orgId=1001&token=$token")) is LoginActivity)
        assertTrue(driver.next("the screen after the token login") is ComponentActivity)
        // The person now signed in is the one the token was made for.
        assertEquals(PortalDriver.USERNAME, PersonProvider.instance?.username)
    }
}
