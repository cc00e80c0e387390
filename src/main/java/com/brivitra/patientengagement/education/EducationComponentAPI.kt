package com.brivitra.patientengagement.education

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The patient education component, registered at start; no other part of the app calls it.
 */
class EducationComponentAPI : IComponentAPI
