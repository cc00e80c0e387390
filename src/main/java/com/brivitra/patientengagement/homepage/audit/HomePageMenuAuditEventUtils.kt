/*
 * logEvent reads the user context from the application component API, then asks the home page
 * component API whether this user may be audited for the menu. Only on ACCESS_ALLOWED does it
 * build a JSON web service request for that user, with the action and search text as parameters,
 * and run it. Every other outcome returns without sending anything.
 */
package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat

/**
 * Sends the person menu's audit events to the organization's server (`<organization url>_2019/homepage/menuaudit`)
 * when the organization audits the menu.
 */
object HomePageMenuAuditEventUtils {
    fun logEvent(event: HomePageMenuAuditEvent) {
        // With no application component API or no user context, the event is dropped.
        val userContext = getApplicationComponentAPI()?.userContext ?: return
        val homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
        // A missing home page component gives null, which is not ACCESS_ALLOWED, so the event is
        // dropped just as when access is refused.
        if (homePage?.checkHomePageMenuAudit(userContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return
        }
        val service = WebService<Any>(true)
        service.setUrl("${userContext.organization?.url.orEmpty()}_2019/homepage/menuaudit")
        service.setUser(userContext.user)
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        // The enum constant's name is sent, for example "MENU_OPEN".
        service.addParameter("Action", event.actionType.name)
        // A null search text is sent as an empty value, so the parameter is always present.
        service.addParameter("SearchText", event.searchText.orEmpty())
        service.run()
    }
}
