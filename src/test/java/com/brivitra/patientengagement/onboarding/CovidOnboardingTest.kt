package com.brivitra.patientengagement.onboarding

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidBroadcastKeys
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidOnboardingStatusFragment
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A component host: shows each component fragment it is handed, closes them by id. */
class TestComponentHostActivity : FragmentActivity(), IComponentHost {
    val closed = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    override fun setTitle(title: String) {
        super.setTitle(title)
    }

    override fun closeComponent(id: Int) {
        closed += id
        supportFragmentManager.fragments.firstOrNull { it.id == id }?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
    }

    override fun navigateToFragment(fragment: Fragment, navigationType: NavigationType) {
        supportFragmentManager.beginTransaction().add(CONTAINER, fragment).commitNow()
    }

    override fun launchComponentFragment(fragment: Fragment, navigationType: NavigationType, title: String?) = navigateToFragment(fragment, navigationType)
    override fun setToolbarVisible(visible: Boolean) {}
    override fun setNavigationBarVisible(visible: Boolean) {}
    override fun isHomePageLoaded() = false
    override fun setHomePageLoaded(loaded: Boolean) {}
    override fun onHomePageLoaded() {}

    companion object {
        const val CONTAINER = 0x00ff0042
    }
}

/** O7: COVID-19 status step, then confirmation, whose enable button broadcasts. */
@RunWith(AndroidJUnit4::class)
class CovidOnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun patient(vararg securityPoints: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPEPatient::class.java)) { _, method, args ->
        if (method.name == "hasSecurityPoint") args[0] in securityPoints else null
    } as IPEPatient

    @Test
    fun statusThenConfirmationThenEnableBroadcast() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.InfectionControl, InfectionControlComponentAPI())
        val noAccess = ContextProvider.getInstance().getPatientContext(null, null, patient("LABDETAILS"))
        assertNull(CovidOnboardingStatusFragment.newInstance(noAccess))

        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, TestComponentHostActivity::class.java))
        lateinit var host: TestComponentHostActivity
        val scenario = ActivityScenario.launch(TestComponentHostActivity::class.java).onActivity { host = it }
        val received = mutableListOf<Intent>()
        BroadcastManager.registerReceiver(host, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter(CovidBroadcastKeys.ENABLE_COVID_19_COMPLETE))
        val patientContext = ContextProvider.getInstance().getPatientContext(null, null, patient("COVID19"))
        host.navigateToFragment(CovidOnboardingStatusFragment.newInstance(patientContext)!!, NavigationType.NEW_WORKFLOW)

        rule.onNodeWithText("See your vaccination record and show it when needed.").assertExists()
        rule.onNodeWithContentDescription("Step 1 of 2").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Your vaccinations").assertExists()
        rule.onNodeWithContentDescription("Step 2 of 2").assertExists()
        rule.onNodeWithText("Your test results").assertDoesNotExist()
        rule.onNodeWithText("Turn On").performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, received.size)
        assertEquals(2, host.closed.size)
        assertTrue(host.supportFragmentManager.fragments.isEmpty())
        scenario.close()
    }
}
