package com.brivitra.patientengagement.friendsandfamily

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The friends and family component, registered at start; no other part of the app calls it.
 */
class FriendsAndFamilyComponentAPI : IComponentAPI
