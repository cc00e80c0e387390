package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.drawable.Drawable
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/** An organization as shown on the login screen's organization card. */
class OrganizationCardViewModel {

    /** One way to log in to the organization, shown as a button; selecting it starts that login. */
    class LoginMethodModel(
        val name: String,
        val imageSource: Drawable?,
        val tone: ButtonTone,
        private val onSelect: (Context) -> Unit
    ) {
        /**
         * The model holds no Context of its own, so the caller's context is handed to the callback
         * on every selection.
         */
        fun onSelected(context: Context) = onSelect(context)
    }
}
