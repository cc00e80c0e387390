/*
 * Two document consent checkboxes share one private row: a checkbox bound to the caller's checked
 * value and an underlined label that opens the document. The checkbox keeps no state of its own,
 * so the caller must feed onCheckedChange back into checked for the tick to change. Tapping the
 * label only calls onClick and never toggles the box.
 */
package com.brivitra.patientengagement.onboarding.ui.checkbox

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import com.brivitra.patientengagement.onboarding.R

/**
 * Consent to the end user licence agreement; tapping the label opens the document.
 */
@Composable
fun ConsentCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, onClick: () -> Unit) {
    DocumentCheckbox(checked, onCheckedChange, R.string.wp_onboarding_eula_checkbox_label, onClick)
}

/**
 * Acknowledgement of the privacy policy; tapping the label opens the document.
 */
@Composable
fun PrivacyCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, onClick: () -> Unit) {
    DocumentCheckbox(checked, onCheckedChange, R.string.wp_onboarding_privacy_policy_checkbox_label, onClick)
}

/**
 * Both public wrappers pass their fixed label resource and forward their callbacks unchanged, so
 * the two checkboxes differ only in text.
 */
@Composable
private fun DocumentCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, @StringRes labelId: Int, onClick: () -> Unit) {
    // Centring vertically keeps the box level with the label, however tall the label text is.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            text = stringResource(labelId),
            modifier = Modifier.clickable(onClick = onClick),
            textDecoration = TextDecoration.Underline
        )
    }
}
