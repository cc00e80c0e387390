package com.brivitra.patientengagement.visits

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The visits component, registered at start; no other part of the app calls it.
 */
class VisitsComponentAPI : IComponentAPI
