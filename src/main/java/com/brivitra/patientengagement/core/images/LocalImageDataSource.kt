/*
 * Supplies a bitmap by rendering one of the app's drawables on each call.
 */
package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

/**
 * An image from the app's own drawables.
 */
class LocalImageDataSource(private val context: Context, @DrawableRes private val drawableId: Int) : IImageDataSource {
    /**
     * A null drawable gives null; otherwise toBitmap renders the drawable at its intrinsic size.
     */
    override fun getBitmap(): Bitmap? = ContextCompat.getDrawable(context, drawableId)?.toBitmap()
}
