package com.brivitra.patientengagement.core.session

import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI

/**
 * The theme of the organization in use, as the app shell knows it.
 */
object PEThemeProvider {
    /**
     * Null when there is no component or it has no theme.
     */
    @JvmStatic
    fun getCurrentTheme(): IPETheme? = getMyChartRefComponentAPI()?.getTheme()
}
