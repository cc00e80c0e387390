package com.brivitra.patientengagement.continuingcare

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The continuing care component, registered at start; no other part of the app calls it.
 */
class ContinuingCareComponentAPI : IComponentAPI
