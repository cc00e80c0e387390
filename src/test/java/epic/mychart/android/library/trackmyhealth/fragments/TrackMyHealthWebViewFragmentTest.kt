package epic.mychart.android.library.trackmyhealth.fragments

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.trackmyhealth.supportclasses.TrackMyHealthWebViewManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Track My Health: the server's page opened with a web-session token, loaded again on the broadcasts it hears. */
@RunWith(AndroidJUnit4::class)
class TrackMyHealthWebViewFragmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Lazy, so the driver is built inside the test, after the rule has started, not when the test
     * class is made.
     */
    private val driver by lazy { PortalDriver(rule) }

    /**
     * Closing the driver also builds it if a test never touched it, since the property is lazy.
     */
    @After
    fun stop() = driver.close()

    @Test
    fun opensTheServersPageAndReloadsOnBroadcasts() {
        val web = shadowOf(open().webView)
        val page = loaded(web, null)
        // The token is the first query parameter, straight after the page path.
        assertTrue(page, page.startsWith(driver.server.organizationUrl + "web/$PAGE?token="))
        // The device parameters from getDeviceParameters follow the token in the same query.
        assertTrue(page, page.contains("devicePlatform=2&healthConnectAvailable=true"))

        // a background sync sent new readings: the page again, a new token
        BroadcastManager.sendBroadcast(driver.activity, ACTION_SYNC_SUCCEEDED)
        val synced = loaded(web, page)
        // A sync reload fetches a fresh token rather than reusing the one already in the URL.
        assertNotEquals(token(page), token(synced))
        // Health Links switched the platform to Google Fit
        BroadcastManager.sendBroadcast(driver.activity, Intent("UPDATE_DEVICE_PLATFORM").putExtra("devicePlatform", "1"))
        // The whole URL is compared, so the token must stay the same here: a platform change
        // reloads without a new token.
        assertEquals(synced.replace("devicePlatform=2", "devicePlatform=1"), loaded(web, synced))
    }

    /** Back in the foreground, only the connection-details page loads again. */
    @Test
    fun foregroundReloadsOnlyTheConnectionDetails() {
        val fragment = open()
        val web = shadowOf(fragment.webView)
        val page = loaded(web, null)
        // waitUntil throws IllegalStateException once 3000 ms pass without a new URL, so the
        // assertThrows below passes only if nothing loads.
        BroadcastManager.sendBroadcast(driver.activity, ACTION_FOREGROUNDED)
        // a reload would first fetch a token: for as long as that takes, no page loads
        assertThrows(IllegalStateException::class.java) { driver.waitUntil("a reload", 3000) { web.lastLoadedUrl != page } }

        // the page's link to the connection details
        val details = driver.server.organizationUrl + "web/$PAGE/connection-details"
        // Loading the details page directly makes it the last loaded URL, which is what the
        // foreground reload looks for.
        fragment.webView!!.loadUrl(details)
        BroadcastManager.sendBroadcast(driver.activity, ACTION_FOREGROUNDED)
        // The reload goes back to the page itself with a new token, not to the details URL.
        assertTrue(loaded(web, details).startsWith(driver.server.organizationUrl + "web/$PAGE?token="))
    }

    /** With the login token in a header, not in the URL: the page loads; once the session is closed, a reload is refused and the user told. */
    @Test
    fun tokenInAHeaderAndARefusedReload() {
        val web = shadowOf(open(tokenInUrlAllowed = false).webView)
        // Without a token in the URL, the device parameters open the query.
        assertTrue(loaded(web, null).startsWith(driver.server.organizationUrl + "web/$PAGE?devicePlatform=2")) // no token
        assertNotNull(web.lastAdditionalHttpHeaders["X-Login-Token"])
        // Closing the session on the server makes the next token request fail.
        driver.server.state.closeSession(PersonProvider.getCurrentUser()!!.getToken(TokenType.OAuth2))
        BroadcastManager.sendBroadcast(driver.activity, ACTION_SYNC_SUCCEEDED)
        // The refusal shows as a toast, not as a page, so the web view's URL is not checked.
        driver.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == driver.activity.getString(R.string.wp_generic_data_cannot_be_loaded_message) }
    }

    private fun open(tokenInUrlAllowed: Boolean = true): TrackMyHealthWebViewFragment {
        driver.signIn()
        val context = driver.activity
        val args = MyChartWebArgs(PersonProvider.userContext!!, PersonProvider.patientContext, PAGE,
            TrackMyHealthWebViewManager.getDeviceParameters(context))
        val fragment = TrackMyHealthWebViewFragment.newInstance(args, null, MyChartWebViewFragment.ButtonStyle.CLOSE, tokenInUrlAllowed, true)
        val screen = driver.launch(ComponentActivity.makeIntent(context, fragment)) as FragmentActivity
        return screen.supportFragmentManager.findFragmentById(R.id.wp_top_level) as TrackMyHealthWebViewFragment
    }

    /** @return the URL the web view loads after [previous] */
    private fun loaded(web: ShadowWebView, previous: String?): String {
        // Waits for a URL other than previous; a reload that gives back the very same URL times
        // out here.
        driver.waitUntil("a page") { web.lastLoadedUrl != null && web.lastLoadedUrl != previous }
        return web.lastLoadedUrl
    }

    /**
     * The token runs to the next '&' or the end of the URL; the !! throws if the URL has no token.
     */
    private fun token(url: String) = Regex("token=([^&]+)").find(url)!!.groupValues[1]

    private companion object {
        const val PAGE = "app/track-my-health"
        const val ACTION_SYNC_SUCCEEDED = "BACKGROUND_SYNC_SUCCEEDED"
        const val ACTION_FOREGROUNDED = "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED"
    }
}
