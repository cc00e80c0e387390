package com.brivitra.patientengagement.mydocuments

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The documents component, registered at start; no other part of the app calls it.
 */
class MyDocumentsComponentAPI : IComponentAPI
