/*
 * Builds the text input from an attribute set that holds only a hint and checks where that hint
 * goes. It is shown in the separate hint label, removed from the inner edit text, and reused as
 * that field's content description after setHint. A blank hint hides the label.
 */
package com.brivitra.patientengagement.core.ui

import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The bordered text input: the XML hint becomes the label above the field and its description. */
@RunWith(AndroidJUnit4::class)
class MyChartEditTextViewTest {
    @Test
    fun hintMovesToTheLabelAndBlankHidesIt() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.hint, "Email address").build()
        val view = MyChartEditTextView(ApplicationProvider.getApplicationContext(), attrs)

        assertEquals("Email address", view.hint.text.toString())
        assertEquals(View.VISIBLE, view.hint.visibility)
        assertEquals("", view.editText.hint.toString())
        // The text size is divided by scaledDensity so the comparison is in sp, with a small
        // tolerance for float rounding.
        assertEquals(16f, view.editText.textSize / view.resources.displayMetrics.scaledDensity, 0.01f)

        view.setHint("Phone")
        assertEquals("Phone", view.editText.contentDescription)
        // A lone space counts as blank.
        view.setHint(" ")
        assertEquals(View.GONE, view.hint.visibility)
    }
}
