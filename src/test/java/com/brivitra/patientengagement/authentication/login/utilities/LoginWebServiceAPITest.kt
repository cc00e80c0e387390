/*
 * Drives LoginWebServiceAPI against a TestServer running LoginHandler, which is started before and
 * stopped after each test. Each test builds a minimal IPEOrganization that points at the server.
 * One test logs in with a password through the suspending call and checks the user's name, tokens,
 * patients and feature sets, then reuses that user for a patient-access call. The other uses the
 * listener form from a background thread to follow a central-server redirect.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubs.server.LoginHandler
import com.google.gson.Gson
import com.brivitra.patientengagement.stubs.server.TestServer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The login's web part: log in against the server stand-in and read back the user, ticket and patients. */
@RunWith(AndroidJUnit4::class)
class LoginWebServiceAPITest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and its
     * session state.
     */
    private val server = TestServer(LoginHandler())

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    @Test
    fun logInWithPasswordGivesUserTicketPatientsAndFeatures() = runBlocking {
        val response = LoginWebServiceAPI.performLogin(LoginRequest(organization(), AuthType.PASSWORD, "pat.jones", "Secret#1"))

        assertEquals(LoginStatus.Success, response.loginStatus)
        val user = response.userData
        assertEquals("pat.jones", user.username)
        assertEquals("Pat Jones", user.fullname)
        val ticket = user.getToken(TokenType.OAuth2)
        // The OAuth2 token is the ticket the server opened a session for, so looking it up must
        // name the same user.
        assertEquals("pat.jones", server.state.getSessionUser(ticket))
        // The legacy ticket joins the username, the OAuth2 ticket and 0 with colons.
        assertEquals("pat.jones:$ticket:0", user.getToken(TokenType.MyChartLegacyTicket))
        assertEquals(listOf("Pat Jones", "Sam Jones"), user.patientData.map { it.legalName })
        assertTrue(EpicServicesAvailable2016.PUSH_NOTIFICATIONS in user.available2016Features)
        assertTrue(EpicServicesAvailable2022.MO_APPOINTMENT_ARRIVAL in user.available2022Features)
        // the session keeps a JSON copy of the user (AuthSessionHelper.applyAuthResponse)
        val copy = Gson().let { it.fromJson(it.toJson(user), MyChartUser::class.java) }
        // The tokens and the 2022 feature set must survive the JSON round trip unchanged.
        assertEquals(ticket, copy.getToken(TokenType.OAuth2))
        assertEquals(user.available2022Features, copy.available2022Features)

        // the session's ticket is the user's token for later calls
        val userContext = ContextProvider.getInstance().getUserContext(organization(), user)
        // The patient list fetched through the user context must match the one the login answer
        // carried.
        val accesses = LoginWebServiceAPI.getPatientAccesses(userContext, false)
        assertEquals(listOf("Pat Jones", "Sam Jones"), accesses.patientAccesses.map { it.legalName })
    }

    @Test
    fun centralLoginIsRedirectedToTheHomeServerOnce() {
        // The central/ path under the server's URL is what makes the login answer with a redirect
        // to organizationUrl.
        val central = organization(server.organizationUrl + "central/")
        // Capacity 1: whichever listener fires first, success or error, puts its argument here; an
        // error object fails the cast below.
        val result = ArrayBlockingQueue<Any>(1)
        // run off the main thread, so the listeners are called from the network thread
        thread {
            // run() executes the returned task on this background thread.
            LoginWebServiceAPI.performLogin(LoginRequest(central, AuthType.PASSWORD, "pat.jones", "Secret#1"), { result.add(it) }, { result.add(it) }).run()
        }
        // the redirected call must run, or no listener is ever called
        val response = result.poll(10, TimeUnit.SECONDS) as AuthenticateResponse

        assertEquals(LoginStatus.Success, response.loginStatus)
        // After the redirect the user's home URL is the organization's own URL, not the central
        // one.
        assertEquals(server.organizationUrl, response.userData.homeUrl)
    }

    /**
     * Only the URL varies; the other members return fixed names and ids, false for every feature,
     * and null for brand, theme and custom strings.
     */
    private fun organization(url: String = server.organizationUrl) = object : IPEOrganization {
        override fun getUrl() = url
        override fun getWebsiteName() = "riverside"
        override fun getOrgId() = "1001"
        override fun getOrganizationName() = "Riverside Health"
        override fun isFeatureAvailable(feature: SupportedFeature) = false
        override fun shouldSuppressHomepageOnboarding(context: Context) = false
        override fun getMyChartBrandName(): String? = null
        override fun getTheme(): IPETheme? = null
        override fun getCustomString(context: Context?, key: IPEOrganization.OrganizationCustomString): String? = null
    }
}
