package com.brivitra.patientengagement.core.component

/**
 * How a component host presents a launched component fragment.
 */
enum class NavigationType {
    NEW_WORKFLOW,
    /**
     * Passed to IComponentHost.navigateToFragment and launchComponentFragment, which decide the
     * presentation.
     */
    ALERT
}
