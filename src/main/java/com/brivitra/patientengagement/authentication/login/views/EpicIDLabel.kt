package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Label naming the username field of the login mode [owner]; [focusLabel], when not empty, is what
 * accessibility reads for it.
 */
@Composable
fun EpicIDLabel(focusLabel: String, owner: LoginMode, modifier: Modifier) {
    // An empty focusLabel leaves the modifier as given, so accessibility reads the visible label.
    // Otherwise focusLabel replaces it.
    MyChartText(
        text = stringResource(R.string.wp_login_username_label),
        modifier = if (focusLabel.isEmpty()) modifier else modifier.semantics { contentDescription = focusLabel },
        fontRamp = FontRamp.Subtle
    )
}
