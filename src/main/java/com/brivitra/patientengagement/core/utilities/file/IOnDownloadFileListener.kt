package com.brivitra.patientengagement.core.utilities.file

/**
 * The outcome of a file download.
 */
interface IOnDownloadFileListener {
    /**
     * Reported when the download cannot go ahead until a permission is granted.
     */
    fun onPermissionRequired()

    fun onSuccess()

    fun onFailure()
}
