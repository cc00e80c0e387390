package com.brivitra.patientengagement.shareeverywhere

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The record sharing component, registered at start; no other part of the app calls it.
 */
class ShareEverywhereComponentAPI : IComponentAPI
