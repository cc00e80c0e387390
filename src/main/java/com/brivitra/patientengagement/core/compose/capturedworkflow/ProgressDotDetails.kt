package com.brivitra.patientengagement.core.compose.capturedworkflow

/**
 * Progress of a captured workflow: step [currentNumber] (from 0) of [totalNumber].
 */
data class ProgressDotDetails(
    val currentNumber: Int,
    val totalNumber: Int
)
