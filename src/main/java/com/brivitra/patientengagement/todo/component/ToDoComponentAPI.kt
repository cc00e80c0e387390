package com.brivitra.patientengagement.todo.component

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The to do component, registered at start; no other part of the app calls it.
 */
class ToDoComponentAPI : IComponentAPI
