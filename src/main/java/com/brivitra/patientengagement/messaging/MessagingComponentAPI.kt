package com.brivitra.patientengagement.messaging

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The messaging component, registered at start; no other part of the app calls it.
 */
class MessagingComponentAPI : IComponentAPI
