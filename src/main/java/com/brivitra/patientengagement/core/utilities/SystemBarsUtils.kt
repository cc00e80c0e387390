package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalView
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

/**
 * Screens drawn behind the system bars: edge-to-edge set-up and status bar icons that stay readable.
 */
object SystemBarsUtils {
    /**
     * @return true when the system draws the app behind its bars (Android 15 and later)
     */
    fun systemBarsNeedStyle(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    /**
     * @return true when screens are laid out behind the system bars
     */
    @JvmStatic
    fun isEdgeToEdgeEnabled(): Boolean = systemBarsNeedStyle()

    /**
     * Colours the status bar of [activity], with icons that stay readable on [color].
     */
    @JvmStatic
    fun setStatusBarColor(activity: AppCompatActivity, @ColorInt color: Int) {
        activity.window.statusBarColor = color
        // Icons turn dark above luminance 0.5: white (1.0) gets dark icons, black (0.0) light
        // ones.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /**
     * Draws the screen behind the system bars, with dark bar icons.
     */
    @Composable
    fun ConfigureSystemBars() {
        val view = LocalView.current
        // SideEffect runs after every successful composition, so the bars follow the latest state.
        SideEffect {
            // The view's context may be a wrapper, so findActivity walks the wrapper chain down to
            // the activity. Without an activity nothing changes.
            view.context.findActivity()?.window?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // True gives dark icons, meant for light content behind the bar.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
            }
        }
    }

    /**
     * Makes the status bar icons dark over a light top edge of [image] and light over a dark one.
     */
    @Composable
    fun SetStatusBarColor(image: ImageBitmap) {
        val view = LocalView.current
        SideEffect {
            // Only the top row of pixels is read, the part that lies under the status bar.
            val pixels = image.toPixelMap(height = 1)
            var luminance = 0.0
            for (x in 0 until pixels.width) {
                luminance += ColorUtils.calculateLuminance(pixels[x, 0].toArgb())
            }
            // The mean luminance of that row decides: above 0.5 gives dark icons.
            view.context.findActivity()?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = luminance / pixels.width > 0.5
            }
        }
    }

    @Composable
    fun Modifier.statusBarsPadding(): Modifier = windowInsetsPadding(WindowInsets.statusBars)

    @Composable
    fun Modifier.withSystemBarInsets(): Modifier = windowInsetsPadding(WindowInsets.systemBars)

    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
