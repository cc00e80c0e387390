package epic.mychart.android.library.prelogin

import android.app.Activity
import android.content.Intent
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI

/** How long the splash screen waits for [awaitLaunchIntent] before starting the app without it. */
fun startupDelayMillis(): Long = 5000L

/**
 * @return the screen to show before the app starts: the onboarding while its welcome and consent pages are not
 * done, else the re-consent screen when a document changed since the consent; null when neither is needed
 */
suspend fun awaitLaunchIntent(activity: Activity): Intent? {
    // With no onboarding component registered, there is no screen to show and the app starts
    // without one.
    val onboarding = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?: return null
    // The check is "== false", so a missing reference component API (null) behaves like skipping
    // the welcome and falls through to the document check.
    if (getMyChartRefComponentAPI()?.shouldSkipWelcomeOnboarding(activity) == false) {
        return onboarding.getPreloginOnboardingActivityIntent(activity)
    }
    return onboarding.getDocumentUpdateIntentIfRequired(activity)
}
