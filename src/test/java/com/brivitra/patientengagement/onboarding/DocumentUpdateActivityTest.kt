package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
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

/** O2: both documents changed since the last consent, so both must be ticked again. */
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
        scenario.close()
    }
}
