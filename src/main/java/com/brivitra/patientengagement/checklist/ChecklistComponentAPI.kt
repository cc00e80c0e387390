package com.brivitra.patientengagement.checklist

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The checklist component, registered at start; no other part of the app calls it.
 */
class ChecklistComponentAPI : IComponentAPI
