package com.brivitra.patientengagement.homepage.audit

/**
 * The person menu was opened or closed; when closed, with what had been typed in its search field.
 */
class HomePageMenuAuditEvent(val actionType: MenuActionType, val searchText: String?) {
    /**
     * The constant's name is sent as the Action value, so renaming one changes the request.
     */
    enum class MenuActionType {
        MENU_OPEN,
        MENU_CLOSED
    }
}
