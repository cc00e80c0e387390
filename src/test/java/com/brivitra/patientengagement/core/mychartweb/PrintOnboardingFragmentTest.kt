package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** O8: the print onboarding screen shows its text and closes on its button and on system Back. */
@RunWith(AndroidJUnit4::class)
class PrintOnboardingFragmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsAndClosesOnConfirmAndBack() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = PrintOnboardingFragment.newInstance()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        compose.onNodeWithText("Print").assertIsDisplayed()
        compose.onNodeWithText("You can print this page at any time with the Print option in the menu.").assertIsDisplayed()
        compose.onNodeWithText("Got it").performClick()
        assertEquals(listOf(fragment.id), host.closed)

        host.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(listOf(fragment.id, fragment.id), host.closed)
    }

    /** Records what a component host is asked to close. */
    class Host : FragmentActivity(), IComponentHost {
        val closed = mutableListOf<Int>()
        override fun setTitle(title: String) {}
        override fun closeComponent(id: Int) {
            closed += id
        }
        override fun navigateToFragment(fragment: androidx.fragment.app.Fragment, navigationType: NavigationType) {}
        override fun launchComponentFragment(fragment: androidx.fragment.app.Fragment, navigationType: NavigationType, title: String?) {}
        override fun setToolbarVisible(visible: Boolean) {}
        override fun setNavigationBarVisible(visible: Boolean) {}
        override fun isHomePageLoaded() = false
        override fun setHomePageLoaded(loaded: Boolean) {}
        override fun onHomePageLoaded() {}
    }
}
