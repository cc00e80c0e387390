/*
 * Lays out a 24 dp icon next to body-style text, the two centred vertically, with 12 dp above the
 * row and 12 dp between icon and text.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * One row of the COVID-19 overview: an icon and what the feature shows.
 */
@Composable
internal fun OverviewItem(@StringRes textId: Int, @DrawableRes iconId: Int) {
    Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes screen readers skip the icon, so the text alone
        // describes the row.
        Image(painter = painterResource(iconId), contentDescription = null, modifier = Modifier.size(24.dp))
        MyChartText(text = stringResource(textId), modifier = Modifier.padding(start = 12.dp), fontRamp = FontRamp.Body)
    }
}
