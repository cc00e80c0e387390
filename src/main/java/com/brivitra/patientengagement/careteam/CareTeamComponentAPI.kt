package com.brivitra.patientengagement.careteam

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The care team component, registered at start; no other part of the app calls it.
 */
class CareTeamComponentAPI : IComponentAPI
