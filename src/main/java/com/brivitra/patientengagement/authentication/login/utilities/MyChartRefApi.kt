package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI

/** The registered reference component, or null before the app is initialized. */
val myChartRefApi: IMyChartRefComponentAPI?
    get() = getMyChartRefComponentAPI()
