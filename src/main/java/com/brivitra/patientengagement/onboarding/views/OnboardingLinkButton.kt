package com.brivitra.patientengagement.onboarding.views

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * A link-styled button under an onboarding step's body.
 */
@Composable
fun OnboardingLinkButton(text: String, onClick: () -> Unit) {
    // A text button has no background, so it reads as a link under the body.
    TextButton(onClick = onClick) {
        Text(text)
    }
}
