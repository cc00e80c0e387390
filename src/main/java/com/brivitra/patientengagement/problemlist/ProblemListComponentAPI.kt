package com.brivitra.patientengagement.problemlist

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The problem list component, registered at start; no other part of the app calls it.
 */
class ProblemListComponentAPI : IComponentAPI
