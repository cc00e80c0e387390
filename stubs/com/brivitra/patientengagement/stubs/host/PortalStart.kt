/*
 * The start command's launcher (`mvn -B -q -Pstart test`, README): the host's and the user's part only. Robolectric
 * is the device; the server stand-in runs on 127.0.0.1; the user opens the app from the launcher, picks the
 * organization and logs in as given by -Dportal.organization, -Dportal.username and -Dportal.password (the seeded
 * organization and user by default); each screen's text is printed as it shows, from the splash screen to the home page and its feed cards.
 */
package com.brivitra.patientengagement.stubs.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PortalStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        PortalDriver(rule).use { driver ->
            driver.onboardedBefore() // the onboarding and the home page's welcome step
            driver.launch(PortalDriver.launcherIntent())
            show(driver.activity)
            show(driver.next("the screen after the splash screen"))
            val main = runCatching {
                driver.logIn(System.getProperty("portal.username", PortalDriver.USERNAME),
                    System.getProperty("portal.password", PortalDriver.PASSWORD),
                    System.getProperty("portal.organization", driver.server.state.organization.get("name").asString))
            }.getOrElse { return@use show(driver.activity) } // refused: the login screen with the server's answer
            // The window hands its insets to the screen's content, as a device does on its first layout.
            val content = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder().build())
            runCatching { driver.waitUntil("the feed cards") { feedShown(main.window.decorView) } }
            show(main)
        }
    }

    private fun show(activity: Activity) {
        rule.waitForIdle()
        println("== ${activity.javaClass.simpleName}")
        val lines = LinkedHashSet<String>()
        texts(activity.window.decorView, lines)
        lines.forEach { println("   $it") }
    }

    private fun texts(view: View, lines: MutableSet<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) lines += view.text.toString().trim()
        if (view is ViewRootForTest) texts(view.semanticsOwner.unmergedRootSemanticsNode, lines)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), lines)
    }

    private fun texts(node: SemanticsNode, lines: MutableSet<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.isNotBlank()) lines += it.text.trim() }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotBlank()) lines += "[${it.text}]" }
        node.children.forEach { texts(it, lines) }
    }

    private fun feedShown(view: View): Boolean = view.isShown &&
        ((view is RecyclerView && view.childCount > 0) || (view is ViewGroup && (0 until view.childCount).any { feedShown(view.getChildAt(it)) }))
}
