package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.runtime.State
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * One button of a captured-workflow screen. The button is disabled while [disabledState] holds true
 * and shows a spinner while [isLoading] holds true. An [icon] sits before the text, or after it with [iconAtEnd].
 */
data class ButtonDetail(
    val text: String,
    val onClick: () -> Unit,
    val type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    val priority: ButtonPriority = ButtonPriority.PRIMARY,
    @DrawableRes val icon: Int? = null,
    val iconAtEnd: Boolean = false,
    val contentDescription: String? = null,
    val tone: ButtonTone = ButtonTone.POSITIVE,
    val disabledState: State<Boolean>? = null,
    val isLoading: State<Boolean>? = null,
    val testTag: String? = null
)
