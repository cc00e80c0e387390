/*
 * Covers the re-consent screen shown when a document has changed since the last consent. The first
 * test consents at a first start, moves both documents' update times to now, and relaunches. It
 * ticks both boxes one at a time, checking that access stays disabled until the second box, that
 * the result is OK, that the new consents are later than the update, and that backing out reaches
 * login. The second test asks the onboarding API for the update intent with only the licence
 * changed, opens the document from its checkbox text, accepts it in the web view, and expects the
 * box ticked.
 */
package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.stubs.host.PortalDriver
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Documents changed since the last consent must be consented to again when the app starts. */
@RunWith(AndroidJUnit4::class)
class DocumentUpdateActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The screen's background animation is endless unless the device's animations are off. */
    @Before
    fun animationsOff() {
        // Setting the scale to 0 before each test lets the compose rule reach idle.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @Test
    fun reconsentAtTheNextStartNeedsEveryBoxTicked() = PortalDriver(rule).use { driver ->
        driver.start() // consented at the first start
        // Taken after the first start's consent, so that consent is older than both updates.
        val updated = ZonedDateTime.now()
        EulaRepository.setLastUpdateInstantOverride(updated)
        PrivacyPolicyRepository.setLastUpdateInstantOverride(updated)
        // The launcher intent starts the app again, as on a second start.
        driver.launch(PortalDriver.launcherIntent())
        val screen = driver.next("the re-consent screen")

        rule.onNodeWithText("The Patient Portal End User License Agreement and Privacy Policy have been updated.").assertExists()
        val access = rule.onNodeWithText("Access Patient Portal")
        access.assertIsNotEnabled()
        rule.onAllNodes(isToggleable())[0].performClick()
        // One ticked box is not enough; access needs both.
        access.assertIsNotEnabled()
        rule.onAllNodes(isToggleable())[1].performClick()
        access.assertIsEnabled().performClick()

        // The shadow exposes the result code the screen set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(EulaRepository.getLastConsentInstant()!!.isAfter(updated))
        assertTrue(PrivacyPolicyRepository.getLastConsentInstant()!!.isAfter(updated))
        // The driver's back() is used here to go on from the splash screen.
        driver.back() // the splash screen goes on to the login screen
        assertTrue(driver.next("the login screen") is LoginActivity)
    }

    @Test
    fun acceptingTheOpenedDocumentTicksItsBox() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // There is no stored consent and a licence update now, while the privacy policy override
        // is cleared, so only the licence needs consent.
        EulaRepository.setLastConsentInstant(null)
        EulaRepository.setLastUpdateInstantOverride(ZonedDateTime.now())
        PrivacyPolicyRepository.setLastUpdateInstantOverride(null)
        val intent = runBlocking {
            // runBlocking calls getDocumentUpdateIntentIfRequired from the test thread; the !!
            // fails the test if no intent comes back.
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)!!.getDocumentUpdateIntentIfRequired(context)
        }!!
        lateinit var activity: Activity
        // onActivity captures the instance so its views can be searched later.
        val scenario = ActivityScenario.launchActivityForResult<DocumentUpdateActivity>(intent).onActivity { activity = it }

        rule.onNodeWithText("I accept the End User License Agreement").performClick()
        rule.waitForIdle()
        // Exactly one WebView must be in the opened view tree.
        val webView = activity.window.decorView.findAll(WebView::class.java).single()
        assertEquals(EulaRepository.getUri().toString(), shadowOf(webView).lastLoadedUrl)
        // Checks the Accept-Language header sent with that load.
        assertEquals("en-US, en", shadowOf(webView).lastAdditionalHttpHeaders["Accept-Language"])
        // Accept is a platform Button in the view tree, not a compose node, so it is found with
        // findAll.
        activity.window.decorView.findAll(Button::class.java).single { it.text == "Accept" }.performClick()
        rule.waitForIdle()

        // onNode requires exactly one toggleable node, which confirms that only the licence box is
        // shown.
        rule.onNode(isToggleable()).assertIsOn()
        rule.onNodeWithText("Access Patient Portal").assertIsEnabled().performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        scenario.close()
    }

    /**
     * Walks depth first, the view itself before its children, collecting every instance of type in
     * that order.
     */
    private fun <T : View> View.findAll(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findAll(type) } } ?: emptyList())
}
