package com.brivitra.patientengagement.upcomingorders

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The upcoming orders component, registered at start; no other part of the app calls it.
 */
class UpcomingOrdersComponentAPI : IComponentAPI
