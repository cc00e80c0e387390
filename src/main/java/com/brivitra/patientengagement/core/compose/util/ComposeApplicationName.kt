package com.brivitra.patientengagement.core.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * The application's name as the hosting application gives it, else the app label.
 */
@Composable
fun ComposeApplicationName(): String {
    val context = LocalContext.current
    // The label is used when there is no component API or it gives no name.
    return getApplicationComponentAPI()?.getAppName(context)
        ?: context.applicationInfo.loadLabel(context.packageManager).toString()
}
