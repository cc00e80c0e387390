package com.brivitra.patientengagement.core.utilities.broadcast

/**
 * The action an in-app broadcast named [name] goes out under. The app sends its broadcasts through
 * [BroadcastManager] under their plain names (e.g. "UPDATE_DEVICE_PLATFORM"), so a receiver listens for [name] itself.
 */
fun getBroadcastName(name: String): String = name
