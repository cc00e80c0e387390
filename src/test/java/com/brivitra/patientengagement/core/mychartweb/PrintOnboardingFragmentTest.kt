/*
 * Opens PrintOnboardingFragment inside the library's ComponentActivity through PortalDriver, which
 * the use block closes after the test, and checks that its title and body text are shown. Clicking
 * "Got it" must finish the host activity, seen as isFinishing turning from false to true.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.components.ComponentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The print onboarding screen, in the app's component screen, shows its text and closes on its button. */
@RunWith(AndroidJUnit4::class)
class PrintOnboardingFragmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsAndClosesOnConfirm() = PortalDriver(compose).use { driver ->
        val screen = driver.launch(ComponentActivity.makeIntent(ApplicationProvider.getApplicationContext(), PrintOnboardingFragment.newInstance()))

        compose.onNodeWithText("Print").assertIsDisplayed()
        compose.onNodeWithText("You can print this page at any time with the Print option in the menu.").assertIsDisplayed()
        // Checked before the click, so the later true can only come from the button.
        assertFalse(screen.isFinishing)
        compose.onNodeWithText("Got it").performClick()
        assertTrue(screen.isFinishing)
    }
}
