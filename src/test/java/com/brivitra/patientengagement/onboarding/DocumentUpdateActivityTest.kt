package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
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
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** O2: documents changed since the last consent must be consented to again. */
@RunWith(AndroidJUnit4::class)
class DocumentUpdateActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun reconsentNeedsEveryBoxTicked() {
        registerAppComponents()
        val consented = ZonedDateTime.now().minusDays(2)
        val updated = consented.plusDays(1)
        listOf(EulaRepository::setLastConsentInstant, PrivacyPolicyRepository::setLastConsentInstant).forEach { it(consented) }
        EulaRepository.setLastUpdateInstantOverride(updated)
        PrivacyPolicyRepository.setLastUpdateInstantOverride(updated)
        val api = OnboardingComponentAPI()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = runBlocking { api.getDocumentUpdateIntentIfRequired(context) }!!
        val scenario = ActivityScenario.launchActivityForResult<DocumentUpdateActivity>(intent)

        rule.onNodeWithText("The Patient Portal End User License Agreement and Privacy Policy have been updated.").assertExists()
        val access = rule.onNodeWithText("Access Patient Portal")
        access.assertIsNotEnabled()
        rule.onAllNodes(isToggleable())[0].performClick()
        access.assertIsNotEnabled()
        rule.onAllNodes(isToggleable())[1].performClick()
        access.assertIsEnabled().performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertTrue(EulaRepository.getLastConsentInstant()!!.isAfter(updated))
        assertTrue(PrivacyPolicyRepository.getLastConsentInstant()!!.isAfter(updated))
        assertNull(runBlocking { api.getDocumentUpdateIntentIfRequired(context) })
        assertTrue(context.getSharedPreferences("epic.mychart.android.library.preferences", Context.MODE_PRIVATE).all.keys
            .containsAll(listOf("EulaRepository#LastConsentInstant", "PrivacyPolicyRepository#LastConsentInstant"))) // kept for the next start
        scenario.close()
    }

    @Test
    fun acceptingTheOpenedDocumentTicksItsBox() {
        registerAppComponents()
        val context = ApplicationProvider.getApplicationContext<Context>()
        EulaRepository.setLastConsentInstant(null)
        EulaRepository.setLastUpdateInstantOverride(ZonedDateTime.now())
        PrivacyPolicyRepository.setLastUpdateInstantOverride(null)
        val intent = runBlocking { OnboardingComponentAPI().getDocumentUpdateIntentIfRequired(context) }!!
        lateinit var activity: Activity
        val scenario = ActivityScenario.launchActivityForResult<DocumentUpdateActivity>(intent).onActivity { activity = it }

        rule.onNodeWithText("I accept the End User License Agreement").performClick()
        rule.waitForIdle()
        val webView = activity.window.decorView.findAll(WebView::class.java).single()
        assertEquals(EulaRepository.getUri().toString(), shadowOf(webView).lastLoadedUrl)
        assertEquals("en-US, en", shadowOf(webView).lastAdditionalHttpHeaders["Accept-Language"])
        activity.window.decorView.findAll(Button::class.java).single { it.text == "Accept" }.performClick()
        rule.waitForIdle()

        rule.onNode(isToggleable()).assertIsOn()
        rule.onNodeWithText("Access Patient Portal").assertIsEnabled().performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        scenario.close()
    }

    private fun <T : View> View.findAll(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).findAll(type) } } ?: emptyList())
}
