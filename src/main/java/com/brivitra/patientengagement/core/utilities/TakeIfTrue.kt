package com.brivitra.patientengagement.core.utilities

/**
 * @return Unit when [condition] holds, else null (for `takeIfTrue(x) ?: return` and `!= null` checks)
 */
fun takeIfTrue(condition: Boolean): Unit? = if (condition) Unit else null
