package com.brivitra.patientengagement.authentication.login.activities

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** L1: the login screen logs the user in with username and password and the main screen shows the patient. */
@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    private fun text(id: Int) = driver.activity.getString(id)

    private fun assertStaysOnLoginScreen() {
        assertNull(PersonProvider.instance)
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity)
    }

    @Test
    fun logsInSeededUserAndShowsThePatient() {
        driver.start()
        val main = driver.logIn()
        assertTrue(main is ComponentActivity)
        assertEquals("Pat Jones", PersonProvider.getCurrentPerson()?.fullname)
        val home = HomeScreen(driver, main)
        assertTrue("the home page shows ${home.texts()}", home.texts().any { "Pat Jones" in it })
    }

    @Test
    fun wrongPasswordOrNoServerIsRefused() {
        driver.start()
        driver.submit(password = "wrong")
        driver.waitUntil("the refusal") { driver.shows(text(R.string.wp_login_invalid_credentials)) }
        assertStaysOnLoginScreen()

        driver.server.stop()
        driver.submit()
        driver.waitUntil("the server error") { driver.shows(text(R.string.wp_login_server_error)) }
        assertStaysOnLoginScreen()
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyCall() {
        driver.start()
        for ((username, password) in listOf("" to PortalDriver.PASSWORD, "  " to PortalDriver.PASSWORD, PortalDriver.USERNAME to "")) {
            driver.submit(username, password)
            rule.onNodeWithText(text(R.string.wp_login_log_in)).assertIsNotEnabled()
            assertStaysOnLoginScreen()
        }
    }
}
