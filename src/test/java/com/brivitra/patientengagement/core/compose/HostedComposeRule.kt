/*
 * Wraps createComposeRule so that ComponentActivity is registered with Robolectric's shadow
 * package manager before the inner rule runs. The wrapper delegates every member to the inner rule
 * and replaces only apply. The registration sits inside evaluate, ahead of the inner statement, so
 * it is in place when the inner rule starts its activity.
 */
package com.brivitra.patientengagement.core.compose

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** createComposeRule(), whose host activity the app doesn't declare: Robolectric's package manager registers it first. */
fun createHostedComposeRule(): ComposeContentTestRule = createComposeRule().let { rule ->
    object : ComposeContentTestRule by rule {
        override fun apply(base: Statement, description: Description): Statement = object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                // addActivityIfNotPresent adds nothing when the activity is already registered.
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                rule.apply(base, description).evaluate()
            }
        }
    }
}
