/*
 * Signs in through a PortalDriver, then uses the component facade the way other components do:
 * through the hosting-application singleton, the authentication and application component APIs,
 * the billing API from ComponentAPIProvider, and MyChartRefComponentAPI directly. A page the
 * facade opens is read as the last URL loaded into the WebView at the root of the next activity
 * the driver waits for. The checks read PersonProvider's current person and patient context, which
 * the switches change, so the steps depend on their order.
 */
package epic.mychart.android.library.utilities

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IBillingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPI
import com.brivitra.patientengagement.core.session.IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The component facade as the components reach it: theme and texts, org list, sign-up and recovery pages, patient switching, access check. */
@RunWith(AndroidJUnit4::class)
class MyChartRefComponentAPITest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    /**
     * Waits for the next activity named by what, takes the first child of its content view, and
     * returns the URL that Robolectric's WebView shadow last loaded. A first child that is not a
     * WebView fails with ClassCastException.
     */
    private fun page(what: String): String =
        shadowOf(driver.next(what).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl

    private fun currentName() = PersonProvider.getCurrentPerson()?.fullname

    @Test
    fun facadeListsOrgsOpensPagesSwitchesPatientAndChecksAccess() {
        val main = driver.signIn()
        // the server's theme colours the home page's status bar; the organization's own texts are loaded
        assertEquals(0xFF0F3D73.toInt(), main.window.statusBarColor)
        driver.waitUntil("the organization's texts") { PersonProvider.userContext?.organization?.getCustomString(main, COVID_ACTIVITY_TITLE) == "COVID-19 Care" }
        val hosting = IAuthenticationComponentHostingApplication.getInstance()!!
        // Destructuring takes the first two phonebook entries. Fewer than two entries throws, and
        // an entry that is not a WebServer fails the cast.
        val (org, lakeside) = hosting.getPhonebookEntries().map { it as WebServer }
        assertEquals("Riverside Health", org.organizationName)
        assertTrue(hosting.canLaunchSignUpWorkflow(org) && hosting.canLaunchForgotPasswordWorkflow(main, org))
        // an organization without a sign-up page: its linked-accounts sign-up link opens nothing
        getAuthenticationComponentAPI()!!.launchSignUpWorkflow(main, lakeside.orgId)
        assertNull(shadowOf(main.application).nextStartedActivity)
        // The map becomes the query string, so from=app is appended after a question mark. With
        // null, as in the recovery call below, no query is added.
        hosting.launchSignUpWorkflow(main, org, null, hashMapOf("from" to "app"))
        assertEquals(driver.server.organizationUrl + "account/signup?from=app", page("the sign-up page"))
        hosting.launchForgotPasswordWorkflow(main, org, null)
        assertEquals(driver.server.organizationUrl + "account/recoverpassword", page("the password recovery page"))

        val billing = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI::class.java)!!
        // Billing access follows the current patient: the signed-in patient gets MISSING_SECURITY,
        // and Sam gets ACCESS_ALLOWED once switched to.
        assertEquals(ComponentAccessResult.MISSING_SECURITY, billing.checkBillingAccess(PersonProvider.patientContext))
        val (pat, sam) = PersonProvider.instance!!.patientData
        getApplicationComponentAPI()!!.switchPatient(main, sam)
        assertEquals("Sam Jones", currentName())
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, billing.checkBillingAccess(PersonProvider.patientContext))
        // requestMyChartUrlAsync suspends, so runBlocking waits for the URL. The page it serves
        // names the active patient, which shows that the web session follows the switch.
        val url = runBlocking {
            WebSessionWebServiceAPI.requestMyChartUrlAsync(MyChartWebArgs(PersonProvider.userContext, PersonProvider.patientContext, "messages", null))
        }
        assertTrue(URL(url).readText().contains("<p>Sam Jones</p>"))
        getApplicationComponentAPI()!!.switchPatient(main, pat)
        assertEquals("Pat Jones", currentName())
    }

    @Test
    fun unknownAccountKeepsThePatientAndEmptyIdUsesTheFallback() {
        val main = driver.signIn()
        // A1001 selects Sam Jones and returns true. The unknown Z9 returns false and leaves Sam
        // current. An empty id then falls back to A1000, which brings back Pat Jones.
        assertTrue(MyChartRefComponentAPI.switchAccount(main, "A1001"))
        assertFalse(MyChartRefComponentAPI.switchAccount(main, "Z9"))
        assertEquals("Sam Jones", currentName())
        assertTrue(MyChartRefComponentAPI.switchAccountOrFallback(main, "", "A1000"))
        assertEquals("Pat Jones", currentName())
    }
}
