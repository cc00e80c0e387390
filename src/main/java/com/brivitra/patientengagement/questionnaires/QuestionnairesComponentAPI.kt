package com.brivitra.patientengagement.questionnaires

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The questionnaires component, registered at start; no other part of the app calls it.
 */
class QuestionnairesComponentAPI : IComponentAPI
