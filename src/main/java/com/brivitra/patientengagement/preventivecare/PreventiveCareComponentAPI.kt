package com.brivitra.patientengagement.preventivecare

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The preventive care component, registered at start; no other part of the app calls it.
 */
class PreventiveCareComponentAPI : IComponentAPI
