package epic.mychart.android.library.api.classes

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import epic.mychart.android.library.general.PersonProvider

/**
 * The home page as the app's host sees it.
 */
object WPAPIHomepage {
    /**
     * @return whether the session's user may open the home page (and so its menus)
     */
    @JvmStatic
    fun accessResultForHomepage(): ComponentAccessResult {
        // A missing home page component is reported before sign-in is checked, so UNKNOWN_ERROR
        // takes precedence over NOT_AUTHENTICATED.
        val homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
            ?: return ComponentAccessResult.UNKNOWN_ERROR
        val userContext = PersonProvider.userContext ?: return ComponentAccessResult.NOT_AUTHENTICATED
        return homePage.checkHomePageAccess(userContext)
    }
}
