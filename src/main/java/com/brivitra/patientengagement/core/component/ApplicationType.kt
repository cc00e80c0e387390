package com.brivitra.patientengagement.core.component

/**
 * Which application hosts the components.
 */
enum class ApplicationType {
    /**
     * The only constant, so getApplicationType can return nothing else.
     */
    MyChart
}
