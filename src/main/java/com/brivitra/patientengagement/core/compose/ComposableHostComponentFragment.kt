package com.brivitra.patientengagement.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IComponentHost

/**
 * A component screen drawn with Compose, hosted by an [IComponentHost] activity, which closes it by the
 * fragment's id. The latest window insets are kept in [windowInsets].
 */
abstract class ComposableHostComponentFragment : Fragment() {
    /** Drawn edge to edge, without the host's toolbar. */
    open val isFullScreen: Boolean = false

    /**
     * Read only together with isBackEnabled in shouldShowBackButton.
     */
    open val showBackButton: Boolean = true

    open val showCloseButton: Boolean = false

    val windowInsets: MutableState<WindowInsetsCompat?> = mutableStateOf(null)

    /** Whether the host shows its toolbar above the fragment. */
    open fun showToolbar(): Boolean = true

    /**
     * This is what the host toolbar follows. It is shown only when isToolbarEnabled is true and
     * the screen is not a captured workflow.
     */
    open fun shouldShowToolbar(): Boolean = showToolbar()

    /** Whether the host draws its divider under the toolbar. */
    open fun showToolbarDivider(): Boolean = true

    /** Whether the host's toolbar may show at all (with [showToolbar]); a captured workflow never has it. */
    open val isToolbarEnabled: Boolean = true

    /** Whether the host shows the screen's title in its toolbar. */
    open val isHeaderVisible: Boolean = true

    /** Whether the host's toolbar offers its back (up) button. */
    open val isBackEnabled: Boolean = true

    open fun shouldShowTitle(): Boolean = isHeaderVisible

    /**
     * The back button shows only when both flags allow it.
     */
    open fun shouldShowBackButton(): Boolean = isBackEnabled && showBackButton

    /** A captured workflow draws its own title, buttons and back or cancel row, so the host shows no toolbar. */
    open fun isCapturedWorkflow(): Boolean = false

    /** Whether the view is kept clear of the system bars; else the content does that with [windowInsets]. */
    open fun shouldApplyWindowInsets(): Boolean = false

    /** True while the screen waits for a call; the captured-workflow view then shows its spinner. */
    val showLoadingView: MutableState<Boolean> = mutableStateOf(false)

    val componentHost: IComponentHost?
        @JvmName("componentHost") get() = getComponentHost()

    /**
     * Null when the activity is not an IComponentHost or the fragment is detached.
     */
    fun getComponentHost(): IComponentHost? = activity as? IComponentHost

    @Composable
    abstract fun getTitle(): String

    /**
     * @param padding horizontal margin in dp the host keeps around the content
     */
    @Composable
    abstract fun ComposableContent(padding: Float)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // Insets are stored even when they are not applied, so the content can pad itself from
            // windowInsets.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                windowInsets.value = insets
                if (shouldApplyWindowInsets()) {
                    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                }
                // Returned unconsumed, so child views still receive them.
                insets
            }
            setContent {
                val title = getTitle()
                // Keyed on the title, so the host's title changes whenever getTitle() returns a
                // new string. A hidden title is sent as an empty string.
                LaunchedEffect(title) { componentHost?.setTitle(if (shouldShowTitle()) title else "") }
                // Keyed on Unit, so it runs once when the content first composes, not on every
                // recomposition.
                LaunchedEffect(Unit) {
                    componentHost?.setToolbarVisible(shouldShowToolbar() && isToolbarEnabled && !isCapturedWorkflow())
                    (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(shouldShowBackButton())
                }
                // A full-screen fragment gets no side margin. Otherwise the margin is 16 dp.
                ComposableContent(if (isFullScreen) 0f else HORIZONTAL_MARGIN)
            }
        }

    private companion object {
        /**
         * In dp, the unit that ComposableContent's padding uses.
         */
        const val HORIZONTAL_MARGIN = 16f
    }
}
