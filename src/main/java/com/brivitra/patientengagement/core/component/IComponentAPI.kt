package com.brivitra.patientengagement.core.component

/**
 * Marker for a feature component's public API, registered in [ComponentAPIProvider] under a [ComponentAPIKey].
 */
interface IComponentAPI
