package com.brivitra.patientengagement.core.component

import androidx.fragment.app.DialogFragment

/**
 * The pop-up that lists the organizations a person's data comes from (key HappyTogetherOrgPopup).
 */
interface IH2GOrgPopupComponentAPI : IComponentAPI {
    /**
     * dataSets is untyped (List<*>), so the element type is not checked at compile time.
     */
    fun createDataSourceFragment(dataSets: List<*>?, title: String?, isExternalOrganization: Boolean): DialogFragment

    fun createExternalDataSourceFragment(dataSets: List<*>?, urlSuffix: String?): DialogFragment
}
