package com.brivitra.patientengagement.homepage.auxiliary

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.model.VideoResponseViewModel
import kotlinx.coroutines.launch

/**
 * Loads what the home page shows besides its feed and menus while its view lives: the welcome video of its
 * onboarding, so it is at hand when the welcome step opens.
 */
object AuxiliaryLoader {
    private const val WELCOME_VIDEO_KEY = "OnboardingVideoWelcomeMobile"

    @JvmStatic
    fun load(scope: LifecycleCoroutineScope, context: Context) {
        // Without a user context nothing is loaded.
        val userContext = getApplicationComponentAPI()?.userContext ?: return
        // The launch belongs to the lifecycle scope, so leaving the lifecycle cancels a load still
        // running. The response is not used here.
        scope.launch {
            VideoResponseViewModel().getVideoResponse(userContext, WELCOME_VIDEO_KEY)
        }
    }
}
