package com.brivitra.patientengagement.happeningsoon

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The happening soon component, registered at start; no other part of the app calls it.
 */
class HappeningSoonComponentAPI : IComponentAPI
