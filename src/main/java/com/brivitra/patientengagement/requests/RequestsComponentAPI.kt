package com.brivitra.patientengagement.requests

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The requests component, registered at start; no other part of the app calls it.
 */
class RequestsComponentAPI : IComponentAPI
