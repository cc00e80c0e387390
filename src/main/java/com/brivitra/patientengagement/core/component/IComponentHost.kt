package com.brivitra.patientengagement.core.component

/**
 * The activity that hosts component fragments.
 */
interface IComponentHost {
    fun setTitle(title: String)

    /**
     * Closes the component fragment with the given view id; the host finishes when none is left.
     */
    fun closeComponent(id: Int)
}
