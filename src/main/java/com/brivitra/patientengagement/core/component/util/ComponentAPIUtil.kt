/*
 * Gives top-level shortcuts that fetch three component APIs from the shared ComponentAPIProvider
 * instance, each by its key and the interface class it is expected to implement.
 */
package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

/**
 * The result is nullable, so callers must handle getting no API back for the key.
 */
fun getApplicationComponentAPI(): IApplicationComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

fun getMyChartRefComponentAPI(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

fun getAuthenticationComponentAPI(): IAuthenticationComponentAPI? =
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
