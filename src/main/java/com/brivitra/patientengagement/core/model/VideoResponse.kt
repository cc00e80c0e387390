package com.brivitra.patientengagement.core.model

import com.google.gson.annotations.SerializedName

/**
 * Where the organization's video for a key is.
 */
data class VideoResponse(@SerializedName("VideoUrl") val videoUrl: String?)
