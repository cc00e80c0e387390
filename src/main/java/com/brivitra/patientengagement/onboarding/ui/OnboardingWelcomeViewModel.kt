package com.brivitra.patientengagement.onboarding.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds and processes UI state for the onboarding welcome page.
 */
internal class OnboardingWelcomeViewModel(
    workflow: Workflow
) : ViewModel() {

    /**
     * A hierarchy of data types representing the different workflows
     * in which the welcome page may be used.
     */
    internal sealed interface Workflow {
        val eulaModel: DocumentModel?
        val privacyPolicyModel: DocumentModel?

        /**
         * First time onboarding workflow in which both a [privacyPolicyModel] is required,
         * and an [eulaModel] may be supported.
         */
        data class FirstTimeOnboarding(
            override val eulaModel: DocumentModel?,
            override val privacyPolicyModel: DocumentModel,
        ): Workflow

        /**
         * Document update workflow in which the user has already onboarded, and now must
         * consent to an updated version of one or more legal documents.
         */
        data class DocumentUpdate(
            override val eulaModel: DocumentModel?,
            override val privacyPolicyModel: DocumentModel?,
        ): Workflow
    }

    data class DocumentModel internal constructor(
        internal val uri: Uri,
        internal val updateLastConsentInstant: () -> Unit,
    )

    /**
     * Denotes how the page's background should be displayed.
     */
    internal enum class BackgroundDisplayMode {
        Static,
        Animated,
    }

    /**
     * The complete button starts disabled until the view model first recomputes it.
     */
    internal data class OnboardingWelcomeUiState internal constructor(
        val isDocumentUpdate: Boolean,
        val backgroundDisplayMode: BackgroundDisplayMode,
        val isWorkflowCompleteButtonEnabled: Boolean = false,
    )

    /**
     * Animation mode is read once at construction; a later change to the animation setting does
     * not affect this instance.
     */
    private val mutableUiState = MutableStateFlow(
        OnboardingWelcomeUiState(
            isDocumentUpdate = workflow is Workflow.DocumentUpdate,
            backgroundDisplayMode = if (getApplicationComponentAPI()?.areAnimationsDisabled() == true) {
                // Don't animate the background when animations are disabled.
                BackgroundDisplayMode.Static
            } else {
                BackgroundDisplayMode.Animated
            },
        )
    )

    internal val uiState = mutableUiState.asStateFlow()

    internal class DocumentStateHolder(
        val uri: Uri,
        val updateLastConsentInstant: () -> Unit,
    ) {

        data class DocumentUiState(
            val hasUserConsent: Boolean = false
        ) {
            /**
             * Returns a new instance rather than mutating, so StateFlow sees a changed value and
             * emits it.
             */
            fun withUserConsent(
                hasUserConsent: Boolean
            ): DocumentUiState {
                return DocumentUiState(
                    hasUserConsent = hasUserConsent,
                )
            }
        }

        private val mutableState = MutableStateFlow(DocumentUiState())

        val stateFlow: StateFlow<DocumentUiState> =
            mutableState.asStateFlow()

        constructor(
            documentModel: DocumentModel
        ) : this(
            uri = documentModel.uri,
            updateLastConsentInstant = documentModel.updateLastConsentInstant,
        )

        fun setUserConsent(
            hasUserConsent: Boolean
        ) {
            // update applies the change atomically; setting the same consent value again emits
            // nothing because the resulting states are equal.
            mutableState.update { state ->
                state.withUserConsent(hasUserConsent)
            }
        }
    }

    /**
     * A holder exists only for documents the workflow supplies, and a null holder is treated as
     * already consented.
     */
    internal val eulaState = workflow.eulaModel?.let { DocumentStateHolder(it) }
    internal val privacyState = workflow.privacyPolicyModel?.let { DocumentStateHolder(it) }

    init {
        // Compute the initial button state, which also covers a workflow with no documents.
        updateWorkflowState()

        // Keep the complete button enabled state in sync with the document states.
        viewModelScope.launch {
            // When the EULA is absent the collector ends at once without calling
            // updateWorkflowState, so it never recomputes the button state by itself.
            eulaState?.stateFlow?.collect {
                updateWorkflowState()
            }
        }

        viewModelScope.launch {
            // The privacy collector follows the same rule; a StateFlow emits its current value
            // first, so each present document triggers one recompute on start.
            privacyState?.stateFlow?.collect {
                updateWorkflowState()
            }
        }
    }

    private fun updateWorkflowState() {
        // Retries until compareAndSet wins, so a concurrent update to another field of the UI
        // state is never overwritten by a stale copy.
        while (true) {
            val oldValue = mutableUiState.value
            // The button is enabled only when every document present has consent; an absent
            // document counts as consented, so with neither document present it is enabled.
            val newValue = oldValue.copy(
                isWorkflowCompleteButtonEnabled =
                    (eulaState == null || eulaState.stateFlow.value.hasUserConsent) &&
                    (privacyState == null || privacyState.stateFlow.value.hasUserConsent),
            )

            if (mutableUiState.compareAndSet(oldValue, newValue)) {
                break
            }
        }
    }

    companion object {
        /**
         * The key is private, so creationExtras is the only way callers can supply the workflow.
         */
        private val workflowKey = object : CreationExtras.Key<Workflow> {}

        private val factory = viewModelFactory {
            initializer {
                createViewModel(this)
            }
        }

        internal fun getFactory(): ViewModelProvider.Factory {
            return factory
        }

        internal fun creationExtras(
            workflow: Workflow
        ): CreationExtras {
            val extras = MutableCreationExtras()
            extras[workflowKey] = workflow
            return extras
        }

        private fun createViewModel(
            creationExtras: CreationExtras
        ): OnboardingWelcomeViewModel {
            // Creation fails unless the extras came from creationExtras, since the factory has no
            // default workflow.
            val workflow = requireNotNull(creationExtras[workflowKey]) { "Workflow is required" }

            return OnboardingWelcomeViewModel(workflow)
        }
    }
}
