package com.brivitra.patientengagement.core.images

import android.graphics.Bitmap

/**
 * Where an image comes from.
 */
interface IImageDataSource {
    /** @return the image, or null when it cannot be had */
    fun getBitmap(): Bitmap?
}
