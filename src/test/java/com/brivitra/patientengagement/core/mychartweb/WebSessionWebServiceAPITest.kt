/*
 * Signs in through PortalDriver, then asks WebSessionWebServiceAPI for a web page's login token
 * and URL, built from MyChartWebArgs with the page name and its query parameters. The driver is
 * made lazily and closed after each test. The same test then checks the null answers: a user
 * context without a user gets no token, and a closed server session makes the URL request return
 * null.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.general.PersonProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A web page's login token and URL come from the server for the signed-in user; without a session or a user, none. */
@RunWith(AndroidJUnit4::class)
class WebSessionWebServiceAPITest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun loginTokenAndPageUrlForTheSignedInUser() = runBlocking {
        driver.signIn()
        val userContext = PersonProvider.userContext!!
        val args = MyChartWebArgs(userContext, PersonProvider.patientContext, "messages", listOf(Parameter("folder", "inbox")))

        val tokenInfo = WebSessionWebServiceAPI.getLoginTokenAsync(args)!!
        assertTrue(tokenInfo.token.isNotEmpty())
        // The URL is organizationUrl, then web/ and the page name, the given parameters, then the
        // view version, theme and language; a change to any of these changes this string.
        assertEquals(driver.server.organizationUrl + "web/messages?folder=inbox&GenericMOViewVersion=11.5.2&theme=riverside&lang=en-US", tokenInfo.url)
        val url = WebSessionWebServiceAPI.requestMyChartUrlAsync(args)!!
        // The token varies, so only the prefix up to token= is checked; the URL is passed as the
        // failure message.
        assertTrue(url, url.startsWith(driver.server.organizationUrl + "web/messages?token="))

        val noUser = ContextProvider.getInstance().getUserContext(userContext.organization, null)
        assertNull(WebSessionWebServiceAPI.getLoginTokenAsync(MyChartWebArgs(noUser, null, "messages", null)))
        // the session ended: the server refuses, and the caller gets nothing
        driver.server.state.closeSession(PersonProvider.getCurrentUser()!!.getToken(TokenType.OAuth2))
        assertNull(WebSessionWebServiceAPI.requestMyChartUrlAsync(args))
    }
}
