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

/** H1: the home page screen (header, person picker switches patient, menu and quick links, search opens the web view). */
@RunWith(AndroidJUnit4::class)
class HomePageFragmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun headerPickerMenuQuickLinksAndSearch() {
        val home = HomeScreen(driver, driver.signIn())
        val header = home.views().filterIsInstance<HeaderView>().single()
        assertNotNull(home.find(driver.server.state.organization.get("name").asString, header))
        home.tap("Pat Jones", header)
        home.tap("Sam Jones", header)
        assertEquals("A1001", PersonProvider.getCurrentPerson()?.accountId)
        home.tap(home.activity.getString(R.string.wp_home_menu_item_menu), header)
        assertNotNull(home.find("Medications"))
        home.tap(home.activity.getString(R.string.wp_home_menu_close))
        home.tap("Test Results")
        val field = header.searchBar!!.searchField
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        home.settle(3000)
        val web = (home.activity as FragmentActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        assertTrue((web.single() as MyChartWebViewFragment).currentUri.toString().contains("search"))
    }
}
