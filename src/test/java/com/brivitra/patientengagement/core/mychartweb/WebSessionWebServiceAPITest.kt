package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubs.server.TestServer
import com.brivitra.patientengagement.stubs.server.WebSessionHandler
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** L3: a web page's login token and URL come from the server for the signed-in user and open the page once. */
@RunWith(AndroidJUnit4::class)
class WebSessionWebServiceAPITest {
    private val server = TestServer(WebSessionHandler())

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    @Test
    fun loginTokenAndPageUrlForPatient() = runBlocking {
        val user = user(server.state.openSession("pat.jones"))
        val userContext = ContextProvider.getInstance().getUserContext(organization(), user)
        val patientContext = ContextProvider.getInstance().getPatientContext(organization(), user, patient(1))
        val args = MyChartWebArgs(userContext, patientContext, "messages", listOf(Parameter("folder", "inbox")))

        val tokenInfo = WebSessionWebServiceAPI.getLoginTokenAsync(args)!!
        assertTrue(tokenInfo.token.isNotEmpty())
        assertEquals(server.organizationUrl + "web/messages?folder=inbox&GenericMOViewVersion=11.5.2&lang=en-US", tokenInfo.url)

        val url = WebSessionWebServiceAPI.requestMyChartUrlAsync(args)!!
        val client = OkHttpClient()
        client.newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.string().contains("<h1>messages</h1><p>Sam Jones</p>"))
        }
        // the page's token is good once
        client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(403, it.code) }
    }

    @Test
    fun webViewFragmentOpensTheServersPage() {
        val user = user(server.state.openSession("pat.jones"))
        val args = MyChartWebArgs(ContextProvider.getInstance().getUserContext(organization(), user), null, "billing", null)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = MyChartWebViewFragment.newInstance(args, null, "Billing", MyChartWebViewFragment.ButtonStyle.CLOSE, false)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val webView = shadowOf(fragment.webView)
        val deadline = System.currentTimeMillis() + 5000
        while (webView.lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(webView.lastLoadedUrl.startsWith(server.organizationUrl + "web/billing?token="))
    }

    @Test
    fun noResultWithoutValidSessionOrForAnotherPatient() = runBlocking {
        val stranger = ContextProvider.getInstance().getUserContext(organization(), user("no-such-session"))
        assertNull(WebSessionWebServiceAPI.requestMyChartUrlAsync(MyChartWebArgs(stranger, null, "messages", null)))

        val user = user(server.state.openSession("pat.jones"))
        val notHers = ContextProvider.getInstance().getPatientContext(organization(), user, patient(7))
        val userContext = ContextProvider.getInstance().getUserContext(organization(), user)
        assertNull(WebSessionWebServiceAPI.getLoginTokenAsync(MyChartWebArgs(userContext, notHers, "messages", null)))

        val noUser = ContextProvider.getInstance().getUserContext(organization(), null)
        assertNull(WebSessionWebServiceAPI.getLoginTokenAsync(MyChartWebArgs(noUser, null, "messages", null)))
        assertNotNull(WebSessionWebServiceAPI.getLoginTokenAsync(MyChartWebArgs(userContext, null, "messages", null)))
    }

    private fun organization() = object : IPEOrganization {
        override fun getUrl() = server.organizationUrl
        override fun getWebsiteName() = "riverside"
        override fun getOrgId() = "1001"
        override fun getOrganizationName() = "Riverside Health"
        override fun isFeatureAvailable(feature: SupportedFeature) = false
        override fun shouldSuppressHomepageOnboarding(context: Context) = false
        override fun getMyChartBrandName(): String? = null
        override fun getTheme(): IPETheme? = null
        override fun getCustomString(context: Context?, key: IPEOrganization.OrganizationCustomString): String? = null
    }

    private fun user(sessionToken: String) = object : IPEUser {
        override var username = "pat.jones"
        override val isRestrictedToProxySubjectAccess = false
        override var sessionAffinityCookie: String? = null
        override val commandLocaleString = "en-US"
        override val deviceID = "device-1"
        override val fullname = "Pat Jones"
        override val patient: IPEPatient? = null
        override fun setIsLoginWithCentral(value: Boolean) {}
        override fun getToken(tokenType: TokenType) = sessionToken
        override fun setToken(value: String, tokenType: TokenType) {}
        override fun isTimeout() = false
        override val nickname: String? = null
        override fun hasSecurityPoint(securityPoint: String) = true
        override val identifier = "account"
        override fun getColor(context: Context) = 0
        override fun getTextColor(context: Context) = 0
    }

    private fun patient(index: Int) = object : IPEPatient, IPEPatientIndex {
        override val patientIndex = index
        override val fullname = "Sam Jones"
        override fun updateColorIndex(value: Int) {}
        override fun updateNickname(value: String?) {}
        override fun updatePhoto(value: Bitmap?) {}
        override fun setNowContextId(value: String?) {}
        override fun updateFeatureLoadStatus(value: IAuthenticationComponentAPI.FeatureLoadStatus) {}
        override val nickname: String? = null
        override fun hasSecurityPoint(securityPoint: String) = true
        override val identifier = "account"
        override fun getColor(context: Context) = 0
        override fun getTextColor(context: Context) = 0
    }
}
