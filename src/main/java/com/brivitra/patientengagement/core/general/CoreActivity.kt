package com.brivitra.patientengagement.core.general

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities.
 */
open class CoreActivity : AppCompatActivity()
