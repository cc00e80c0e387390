package com.brivitra.patientengagement.homepage.onboarding

import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI
import com.brivitra.patientengagement.onboarding.TestComponentHostActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** H3: the home page's welcome step greets the user; its button ends onboarding. */
@RunWith(AndroidJUnit4::class)
class HomePageOnboardingViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun welcomeStepCompletesOnboarding() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, OnboardingComponentAPI())
        val organization = proxy<IPEOrganization> { null }
        val patient = proxy<IPEPatient> { null }
        val user = proxy<IPEUser> { if (it == "getNickname") "Pat" else if (it == "getPatient") patient else null }
        val userContext = ContextProvider.getInstance().getUserContext(organization, user)
        val completions = mutableListOf<Boolean>()

        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, TestComponentHostActivity::class.java))
        ActivityScenario.launch(TestComponentHostActivity::class.java).use { scenario ->
            scenario.onActivity { host ->
                val view = HomePageOnboardingView()
                view.initialize(userContext, object : IOnboardingListener {
                    override fun onOnboardingComplete(isComplete: Boolean) {
                        completions += isComplete
                    }
                }, host)
                host.navigateToFragment(view, NavigationType.NEW_WORKFLOW)
            }
            rule.onNodeWithText("Hi, Pat!").assertExists()
            scenario.onActivity { host ->
                val button = host.window.decorView.touchables.single { (it as? CoreButton)?.text == "Get Started" }
                button.performClick()
            }
            assertEquals(listOf(true), completions)
        }
    }
}
