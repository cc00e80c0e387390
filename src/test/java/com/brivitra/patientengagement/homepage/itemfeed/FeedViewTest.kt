package com.brivitra.patientengagement.homepage.itemfeed

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.FeedHandler
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home feed (cards per person, an action opens its page, a card leaving lowers the header's count, dismiss, the failed-organization banner, explore-more and linked-accounts pagers). */
@RunWith(AndroidJUnit4::class)
class FeedViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun feedShowsCardsPagersBannerAndDismisses() {
        val home = HomeScreen(driver, driver.signIn())
        // Every row is scrolled into view, since rows out of view have no texts to read.
        val feed = home.feedTexts()
        listOf("A new test result is ready.", "Sam is due for a flu shot.", "Explore more", "Connect your devices and apps.", "Hillcrest Medical")
            .forEach { assertTrue("$it in $feed", feed.any { t -> t.contains(it) }) }
        assertTrue(home.texts().any { it.contains("couldn't be reached") })
        assertTrue(home.open("View").contains("web/testresults?"))
        val audits = driver.server.getHandler(FeedHandler::class.java).auditRecords
        // Opening an action must also send an audit record with the action id and the card id.
        assertTrue(audits.toString(), audits.any { it.get("ActionId").asString == "view" && it.get("ItemId").asString == "c1" })
        home.tap("Accept") // the offer replaces the visit, the second card under Pat's header
        // After the accept, the header's count reads 2.
        home.feedTexts().let { assertTrue("$it", it.contains("Pat Jones (2)")) }
        // Dismiss is tapped inside this row only, since other cards carry their own Dismiss.
        home.tap("Dismiss", home.cell("A new test result is ready."))
        // The dismissal is given two seconds before the feed is read again.
        home.settle(2000)
        assertFalse(home.feedTexts().contains("A new test result is ready."))
    }
}
