package com.brivitra.patientengagement.workflowstep

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The workflow step component, registered at start; no other part of the app calls it.
 */
class WorkflowStepComponentAPI : IComponentAPI
