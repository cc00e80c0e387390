package com.brivitra.patientengagement.core.utilities

/**
 * Early-exit check: `if (guard(a, b) != null) return`.
 * @return non-null when any condition is false, null when all hold
 */
fun guard(vararg conditions: Boolean): Unit? = if (conditions.all { it }) null else Unit
