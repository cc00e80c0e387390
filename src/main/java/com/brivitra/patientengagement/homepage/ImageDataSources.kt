package com.brivitra.patientengagement.homepage

import android.content.Context
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource

/**
 * Images the server names for the home page.
 */
object ImageDataSources {
    /**
     * @param imageDescriptor the name of one of the app's drawables; the explore-more icon stands in for an
     * unknown or missing name
     */
    @JvmStatic
    fun getImageDataSourceFromImageDescriptor(context: Context, imageDescriptor: String?): IImageDataSource {
        // getIdentifier gives 0 when no drawable has the name; a null descriptor gives 0 too.
        val named = imageDescriptor?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        // Any 0 falls back to the explore-more icon.
        return LocalImageDataSource(context, if (named != 0) named else R.drawable.wp_explore_more_icon)
    }
}
