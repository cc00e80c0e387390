package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.brivitra.patientengagement.core.images.IImageDataSource

/**
 * An image view that shows the image of an [IImageDataSource].
 */
class ImageLoaderImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * Shows [placeholder] while the source's image loads, then the image, passed through [transform] when
     * one is given; [errorDrawable] when the source has no image.
     */
    fun loadImage(source: IImageDataSource, placeholder: Drawable?, errorDrawable: Drawable?, description: String?, transform: ((BitmapDrawable) -> Drawable)?) {
        contentDescription = description
        // The placeholder shows only until getBitmap returns, since the load runs on the calling
        // thread.
        setImageDrawable(placeholder)
        val bitmap = source.getBitmap()
        if (bitmap == null) {
            // A null errorDrawable leaves the view empty. The content description is kept either
            // way.
            setImageDrawable(errorDrawable)
            return
        }
        val drawable = BitmapDrawable(resources, bitmap)
        // transform receives the wrapped bitmap; without one, the plain drawable is shown.
        setImageDrawable(transform?.invoke(drawable) ?: drawable)
    }
}
