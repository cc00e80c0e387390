package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment

/**
 * The activity that hosts component fragments.
 */
interface IComponentHost {
    fun setTitle(title: String)

    /**
     * Closes the component fragment with the given view id; the host finishes when none is left.
     */
    fun closeComponent(id: Int)

    /**
     * Shows [fragment] as a component, presented as [navigationType] says.
     */
    fun navigateToFragment(fragment: Fragment, navigationType: NavigationType)
}
