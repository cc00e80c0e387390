/*
 * Reports whether native medications are on and supplies the medications screen as a fragment.
 */
package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment

/**
 * The medications list (key MedicationsBridging).
 */
interface IMedicationsBridgingComponentAPI : IComponentAPI {
    fun isNativeMedicationsEnabled(): Boolean

    fun getMedicationsFragment(): Fragment
}
