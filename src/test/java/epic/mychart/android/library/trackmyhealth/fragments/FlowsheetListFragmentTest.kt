/*
 * Tests sign in, open FlowsheetListFragment inside ComponentActivity and read what the screen
 * shows. shown walks the view tree in child order and collects the text of visible TextViews. One
 * list assertion therefore covers section headers, flowsheet names and messages together.
 */
package epic.mychart.android.library.trackmyhealth.fragments

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

/** The flowsheet list shows the signed-in patient's flowsheets from the server and opens one. */
@RunWith(AndroidJUnit4::class)
class FlowsheetListFragmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun listsThePatientsFlowsheetsAndOpensOne() {
        driver.signIn()
        val list = openList()
        val rows = list.findViewById<RecyclerView>(R.id.wp_general_fragment_container)
        // Rows appear only after the server answers, so the wait checks both visibility and a
        // child count.
        driver.waitUntil("the flowsheets") { rows.isShown && rows.childCount > 0 }
        // The headers "Active" and "Completed" sit among the names in display order.
        assertEquals(listOf("Active", "Blood pressure", "Weight", "Completed", "Blood sugar"), shown(rows))
        assertEquals("Connect a health app", list.findViewById<TextView>(R.id.wp_manage_connections).text.toString())

        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == "Weight" }.performClick()
        val flowsheet = driver.next("the flowsheet")
        driver.waitUntil("its readings") { shown(flowsheet.window.decorView).isNotEmpty() }
        assertEquals(listOf("Weight: 172 lb\n2026-12-02T07:30:00Z", "Weight"), shown(flowsheet.window.decorView))
    }

    /** A patient with nothing to track sees so; a call the server refuses ends in the error alert, not the spinner. */
    @Test
    fun emptyListAndRefusedCall() {
        driver.signIn()
        // Dropping the "A1000" entry from the seeded flowsheets leaves nothing to list.
        driver.server.state.getSeedSection("flowsheets").remove("A1000")
        val empty = openList()
        driver.waitUntil("the empty list") { empty.findViewById<View>(R.id.wp_flowsheet_list_empty).isShown }
        assertEquals(listOf("You have nothing to track yet.", "Patient Portal"), shown(empty.window.decorView))

        // Closing the session on the server makes the next list call fail.
        driver.server.state.closeSession(PersonProvider.getCurrentUser()!!.getToken(TokenType.OAuth2))
        val refused = openList()
        driver.waitUntil("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The loading view must be hidden once the error dialog shows.
        assertFalse(refused.findViewById<View>(R.id.wp_flowsheet_list_Loading).isShown)
    }

    private fun openList(): Activity = driver.launch(ComponentActivity.makeIntent(driver.activity, FlowsheetListFragment.newInstance()))

    /** The texts on screen, in order. */
    private fun shown(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
