package com.brivitra.patientengagement.medications

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The medications component, registered at start; no other part of the app calls it.
 */
class MedicationsComponentAPI : IComponentAPI
