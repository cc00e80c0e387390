package com.brivitra.patientengagement.core.component

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The reference (app shell) component: theme and branding look-ups and the shell's own screens.
 */
interface IMyChartRefComponentAPI : IComponentAPI {
    fun getTheme(): IPETheme?

    /**
     * Keys of the theme colour table that may hold [color], in the order they are tried.
     */
    fun getWebCssColorKeys(color: IPETheme.BrandedColor): List<String?>?
}
