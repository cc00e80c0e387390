package com.brivitra.patientengagement.testresults

import com.brivitra.patientengagement.core.component.IComponentAPI

/**
 * The test results component, registered at start; no other part of the app calls it.
 */
class TestResultsComponentAPI : IComponentAPI
