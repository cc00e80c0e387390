/*
 * Drives the home page through the portal driver and the HomeScreen helper. The test signs in,
 * finds the header view, switches patient through the picker, and opens a menu entry and a quick
 * link, reading the web address each one loads. It then touches the search field and finds the web
 * view fragment that opens. Last, it takes the second patient off the server, reloads, and expects
 * the generic cannot-load toast.
 */
package com.brivitra.patientengagement.homepage

import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.homepage.header.HeaderView
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.general.PersonProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The home page screen (header, person picker switches patient, a menu entry and a quick link open their pages, search opens the web view, a refused reload is reported). */
@RunWith(AndroidJUnit4::class)
class HomePageFragmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Created on first use; stop() closes it after each test.
     */
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun headerPickerMenuQuickLinksAndSearch() {
        val home = HomeScreen(driver, driver.signIn())
        val header = home.views().filterIsInstance<HeaderView>().single()
        // The organization name is read from the driver's server state, so the header must show
        // whatever that state holds.
        assertNotNull(home.find(driver.server.state.organization.get("name").asString, header))
        // The first tap is on the current patient's name and the second picks the other patient,
        // whose account id is checked next.
        home.tap("Pat Jones", header)
        home.tap("Sam Jones", header)
        assertEquals("A1001", PersonProvider.getCurrentPerson()?.accountId)
        home.tap(home.activity.getString(R.string.wp_home_menu_item_menu), header)
        assertTrue(home.open("Medications").contains("web/medications?"))
        home.tap(home.activity.getString(R.string.wp_home_menu_close))
        assertTrue(home.open("Test Results").contains("web/testresults?"))
        val field = header.searchBar!!.searchField
        // The field is reached through a raw ACTION_UP touch event at (1, 1).
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        home.settle(3000)
        // The web view fragment sits one level down, so each top-level fragment's child manager is
        // searched. single() fails if there is none or more than one.
        val web = (home.activity as FragmentActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        assertTrue((web.single() as MyChartWebViewFragment).currentUri.toString().contains("search"))
        driver.server.state.getPatients(PortalDriver.USERNAME).remove(1) // the server no longer serves Sam's pages
        (web.single() as MyChartWebViewFragment).reloadContent()
        // waitUntil polls until the latest toast text equals the generic cannot-load message.
        driver.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == home.activity.getString(R.string.wp_generic_data_cannot_be_loaded_message) }
    }
}
