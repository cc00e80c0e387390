package com.brivitra.patientengagement.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

    open val showBackButton: Boolean = true

    open val showCloseButton: Boolean = false

    val windowInsets: MutableState<WindowInsetsCompat?> = mutableStateOf(null)

    /** Whether the host shows its toolbar above the fragment. */
    open fun showToolbar(): Boolean = true

    /** Whether the host draws its divider under the toolbar. */
    open fun showToolbarDivider(): Boolean = true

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
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                windowInsets.value = insets
                insets
            }
            setContent {
                val title = getTitle()
                LaunchedEffect(title) { getComponentHost()?.setTitle(title) }
                LaunchedEffect(Unit) { getComponentHost()?.setToolbarVisible(showToolbar()) }
                ComposableContent(if (isFullScreen) 0f else HORIZONTAL_MARGIN)
            }
        }

    private companion object {
        const val HORIZONTAL_MARGIN = 16f
    }
}
