/*
 * Robolectric tests feed link URLs to DeepLinkManager from a signed-in screen. They check the
 * result it returns, the dialogs it shows and the activity starts the application records. Each
 * test reads those starts through startedNow, which drains the queue so a check sees only what the
 * last step started. Calling it right after sign-in discards the starts from login. open idles the
 * driver after executeUrl, so dialogs and starts are in place before any assertion. Covered are a
 * link arriving in an intent, the payment, directions, device-disconnection and community links,
 * the patient, organization and feature checks, and a push whose details the server does not have.
 */
package epic.mychart.android.library.general

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.prelogin.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Links from an intent and a screen (a push's: PushNotificationDeepLinkLoaderTest) and the checks they pass. */
@RunWith(AndroidJUnit4::class)
class DeepLinkManagerTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    /**
     * A getter, so every use reads the application's shadow afresh.
     */
    private val started get() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

    @After
    fun stop() = driver.close()

    /**
     * generateSequence stops at the first null, so this pops every queued start in order and
     * returns an empty list when there are none.
     */
    private fun startedNow(): List<Intent> = generateSequence { started.nextStartedActivity }.toList()

    /**
     * The dialog shown most recently; the cast fails if it is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Idling after the click lets the button's action, such as starting an intent, finish before
     * the test checks it.
     */
    private fun AlertDialog.tap(which: Int) {
        getButton(which).performClick()
        driver.idle()
    }

    private fun open(screen: Activity, url: String): WPAPIDeepLinkExecuteResult =
        DeepLinkManager.executeUrl(screen, url).also { driver.idle() }

    @Test
    fun linkFromAnIntentOpensItsScreen() {
        driver.signIn()
        startedNow()
        // Sent to SplashActivity as a VIEW intent, as if the link came from outside the app; the
        // wait drains the queued starts on each poll and passes once any of them is
        // HealthLinksActivity.
        driver.launch(Intent(Intent.ACTION_VIEW, Uri.parse("patientportal://healthlinks"))
            .setClassName(ApplicationProvider.getApplicationContext(), SplashActivity::class.java.name))
        driver.waitUntil("the link's screen") { startedNow().any { it.component?.className == HealthLinksActivity::class.java.name } }
    }

    @Test
    fun paymentWindowDirectionsDisconnectionAndCommunityAlert() {
        val screen = driver.signIn()
        startedNow()
        val payment = "epichttp://externalpaymentwindow?eppurl=" + Uri.encode("https://pay.example.org/bill")
        // With only the ExternalDeepLink option the payment link is refused; run through open with
        // no option set, it succeeds and shows the decoded URL in a dialog.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedExternalLinkUnsupported,
            DeepLinkManager.executeUrlWithOptionSet(screen, payment, setOf(DeepLinkOption.ExternalDeepLink)))
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, open(screen, payment))
        assertTrue(dialog().message().contains("https://pay.example.org/bill"))
        dialog().tap(DialogInterface.BUTTON_POSITIVE)
        // The positive button starts exactly one intent, whose data is the bill URL itself.
        assertEquals(Uri.parse("https://pay.example.org/bill"), startedNow().single().data)

        // Driving directions ask for consent: not given, nothing opens; given always, the map opens now and next time.
        val directions = "epichttp://drivingdirections?address=" + Uri.encode("1 Main St")
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, open(screen, directions))
        assertTrue(dialog().message().startsWith(screen.getString(R.string.wp_driving_directions_consent_popup_text_unknown_sentenceone)))
        // The neutral button gives no consent, so nothing is started.
        dialog().tap(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf<Intent>(), startedNow())
        open(screen, directions)
        dialog().tap(DialogInterface.BUTTON_NEGATIVE)
        // After the negative button the map intent starts, with the address percent-encoded in a
        // geo query.
        assertEquals("geo:0,0?q=1%20Main%20St", startedNow().single().dataString)
        val consentDialog = dialog()
        open(screen, directions)
        // The latest dialog is still the earlier one, so the second directions link asked nothing
        // and opened the map straight away.
        assertTrue(dialog() === consentDialog)
        assertEquals("geo:0,0?q=1%20Main%20St", startedNow().single().dataString)

        val devices = driver.server.getHandler(ExternalAccountHandler::class.java)
        // Links a device with encrypted id bp-1 to the user's link at index 0; the disconnection
        // link with that id must empty the BluetoothLowEnergy list, which the test polls on the
        // fake server.
        devices.linkDevice(PortalDriver.USERNAME, 0, "BluetoothLowEnergy", "bp-1", "BP monitor", "phone-2")
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, open(screen, "epichttp://bluetoothdevicedisconnection?encryptedDeviceId=bp-1"))
        driver.waitUntil("the device unlinked") { devices.getLink(PortalDriver.USERNAME, 0).devices["BluetoothLowEnergy"]!!.isEmpty }

        // The community link for another organization returns H2G-unsupported, shows a dialog
        // naming the remote organization and starts nothing.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported,
            open(screen, "epichttp://healthlinks?h2g_org_id=2002&remoteOrgName=" + Uri.encode("Lakeside Clinic")))
        assertTrue(dialog().message().contains("Lakeside Clinic"))
        assertNull(started.nextStartedActivity)

        // a rotation takes the question away rather than show it empty
        open(screen, payment)
        // A payment dialog is open when the activity is recreated, and afterwards the new activity
        // holds no DialogFragment.
        val rotated = driver.recreate() as FragmentActivity
        assertEquals(listOf<DialogFragment>(), rotated.supportFragmentManager.fragments.filterIsInstance<DialogFragment>())
    }

    /** The checks a link passes before it opens: patient, organization, feature; a push whose details the server lacks. */
    @Test
    fun linksForAnotherPatientOrOrganizationOrUnknownFeatureAreRefused() {
        val screen = driver.signIn()
        // The links cover, in order: the current patient, another patient, an unknown id, another
        // organization, an unknown feature and logout. Each result name is compared without its
        // Execute prefix.
        val results = listOf("healthlinks?wprId=A1000", "healthlinks?wprId=A1001", "healthlinks?wprId=Z9", "healthlinks?orgId=2002",
            "nosuchfeature", "logout").map { open(screen, "epichttp://$it").name.removePrefix("Execute") }
        assertEquals(listOf("Success", "FailedPatientNotCurrent", "FailedPatientNotFound", "FailedMismatchedOrganization", "FailedUnsupported",
            "FailedLogout"), results)
        // Only the first link opens a screen, so exactly one start is queued.
        assertEquals(HealthLinksActivity::class.java.name, startedNow().single().component!!.className)
        val push = RemoteMessage.Builder("portal").setData(mapOf("payload" to """{"customerID":"1-1-1001","notificationID":"n-404","alert":"Hi"}""")).build()
        // The push returns pending at once while its details are fetched; the deferred result from
        // getCoroutineScope completes with ExecuteFailedUnknown, and nothing is started.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData, DeepLinkManager.executeRemoteMessage(screen, push))
        val details = DeepLinkManager.getCoroutineScope()!!
        driver.waitUntil("the push details") { details.isCompleted }
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown, details.getCompleted())
        assertEquals(listOf<Intent>(), startedNow())
    }
}
