package com.brivitra.patientengagement.core.session

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI

/**
 * A patient whose record the signed-in user can open.
 */
interface IPEPatient : IPEPerson {
    /**
     * Unlike IPEUser.fullname, this may be null.
     */
    val fullname: String?

    fun updateColorIndex(value: Int)

    fun updateNickname(value: String?)

    fun updatePhoto(value: Bitmap?)

    fun updateFeatureLoadStatus(value: IAuthenticationComponentAPI.FeatureLoadStatus)

    /**
     * Keeps the id of the on-demand visit context the patient's feed offers, for that feature to open.
     */
    fun setNowContextId(value: String?)
}
