package com.brivitra.patientengagement.homepage

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.stubs.host.PortalDriver

/** Reads and taps the home page's views (the home page and feed tests). */
class HomeScreen(private val driver: PortalDriver, val activity: Activity) {
    val root: View get() = activity.window.decorView

    init {
        // The window hands its insets to the screen's content, as a device does on its first layout.
        val top = activity.findViewById<ViewGroup>(epic.mychart.android.library.R.id.wp_top_level)
        // This runs only while the first child is still hidden, so a screen already shown is not
        // sent insets again.
        if (top.getChildAt(0).visibility != View.VISIBLE) ViewCompat.dispatchApplyWindowInsets(top, WindowInsetsCompat.Builder().build())
        settle()
    }

    /**
     * Depth-first, each parent before its children. Hidden views are included, so callers filter
     * by isShown.
     */
    fun views(v: View = root): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View = root): List<String> = views(v).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The last match in depth-first order wins.
     */
    fun find(text: String, v: View = root): TextView? = views(v).filterIsInstance<TextView>().lastOrNull { it.isShown && it.text.toString() == text }

    fun tap(text: String, v: View = root) {
        // On failure, the message lists every visible text to show what was there.
        checkNotNull(find(text, v)) { "no '$text' among ${texts(v)}" }.performClick()
        settle()
    }

    /** Taps [text] and brings up the screen it starts: the address of the web page shown there. */
    fun open(text: String, v: View = root): String {
        tap(text, v)
        // The tap starts a new activity, and its only fragment must be the web view fragment, or
        // single() or the cast throws.
        val page = (driver.next(text) as FragmentActivity).supportFragmentManager.fragments.single() as MyChartWebViewFragment
        // currentUri stays null until the page starts loading.
        driver.waitUntil("the page of $text") { page.currentUri != null }
        return page.currentUri.toString()
    }

    /** The feed row showing [text]. */
    fun cell(text: String): View = generateSequence(find(text) as View?) { it.parent as? View }.first { it.id == R.id.wp_feed_item_content }

    /** All texts of the feed's rows, scrolled through one by one. */
    fun feedTexts(): List<String> {
        val list = views().filterIsInstance<RecyclerView>().first()
        // A RecyclerView only has views for rows in view, so each position is scrolled to and
        // read. distinct drops texts seen twice.
        return (0 until list.adapter!!.itemCount).flatMap { list.scrollToPosition(it); settle(100); texts(list) }.distinct()
            .also { list.scrollToPosition(0); settle() }
    }

    fun settle(ms: Long = 1000) {
        // The condition is never true, so this always waits the full ms. The timeout failure is
        // swallowed.
        runCatching { driver.waitUntil("the screen to settle", ms) { false } }
    }
}
