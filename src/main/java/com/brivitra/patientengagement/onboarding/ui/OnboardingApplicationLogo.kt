/*
 * Shows the onboarding logo. It uses the branded splash logo when both component APIs are present
 * and the app reports itself as branded, and the module's default logo otherwise. The
 * accessibility label is built from the application name, so screen readers announce the logo with
 * the app's name.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.compose.util.ComposeApplicationName
import com.brivitra.patientengagement.onboarding.R

@Composable
fun OnboardingApplicationLogo(modifier: Modifier) {
    // Use the branded logo only when the application allows it.
    val logoDrawable = getMyChartRefComponentAPI()?.let {
        // takeIf gives null when the app is not branded or the application API is missing, and the
        // elvis then picks the default drawable. A missing MyChartRef API also reaches the
        // default.
        it.getSplashLogo().takeIf { _ -> getApplicationComponentAPI()?.isBrandedApp() == true }
    } ?: R.drawable.welcome_screen_logo
    // The description string is formatted with the current application name.
    Image(
        painter = painterResource(id = logoDrawable),
        contentDescription = stringResource(
            R.string.wp_onboarding_ax_welcome_logo,
            ComposeApplicationName()
        ),
        modifier = modifier,
    )
}
