/*
 * Starts the app with the welcome step not yet done and logs in. It waits for the greeting,
 * presses the welcome button, and checks that the greeting is gone while the home page still shows
 * the patient's name.
 */
package com.brivitra.patientengagement.homepage.onboarding

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.stubs.host.PortalDriver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** After login, the home page's welcome step greets a user who hasn't finished it; its button ends onboarding. */
@RunWith(AndroidJUnit4::class)
class HomePageOnboardingViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun welcomeStepShowsAfterLoginAndCompletesOnboarding() = PortalDriver(rule).use { driver ->
        driver.start(welcomed = false)
        val home = HomeScreen(driver, driver.logIn())
        driver.waitUntil("the welcome step") { driver.shows("Hi, Pat Jones!") }
        // The button is the single CoreButton with that text among the touchable views; single()
        // fails if there are none or several.
        home.root.touchables.single { (it as? CoreButton)?.text == "Get Started" }.performClick()
        home.settle()
        assertFalse(driver.shows("Hi, Pat Jones!"))
        assertTrue(home.texts().contains("Pat Jones"))
    }
}
