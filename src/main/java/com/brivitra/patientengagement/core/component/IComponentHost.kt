package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment

/**
 * The activity that hosts component fragments.
 */
interface IComponentHost {
    /**
     * ComposableHostComponentFragment sends an empty string when a screen hides its title, so an
     * empty string means no title.
     */
    fun setTitle(title: String)

    /**
     * Closes the component fragment with the given view id; the host finishes when none is left.
     */
    fun closeComponent(id: Int)

    /**
     * Shows [fragment] as a component, presented as [navigationType] says.
     */
    fun navigateToFragment(fragment: Fragment, navigationType: NavigationType)

    /**
     * Shows [fragment] as a component titled [title], presented as [navigationType] says.
     */
    fun launchComponentFragment(fragment: Fragment, navigationType: NavigationType, title: String?)

    /**
     * ComposableHostComponentFragment calls this once, when the screen is first composed. It
     * always hides the toolbar for a captured workflow.
     */
    fun setToolbarVisible(visible: Boolean)

    fun setNavigationBarVisible(visible: Boolean)

    /**
     * True once the hosted home page has shown its content.
     */
    fun isHomePageLoaded(): Boolean

    /**
     * Sets the flag that isHomePageLoaded reads. onHomePageLoaded is the separate one-time notice.
     */
    fun setHomePageLoaded(loaded: Boolean)

    /**
     * Called once, when the hosted home page first shows its content.
     */
    fun onHomePageLoaded()
}

/** Closes the component fragment with the given view id, as [IComponentHost.closeComponent] does. */
fun IComponentHost.dismissComponent(id: Int) = closeComponent(id)
