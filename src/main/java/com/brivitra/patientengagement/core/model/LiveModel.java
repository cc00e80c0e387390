package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.ViewModel;

/**
 * A view model that loads its data from the server and tells how far the load has come.
 */
public abstract class LiveModel extends ViewModel {
    public enum LoadingStatus {
        LOADING,
        SUCCESS,
        FAILURE
    }

    /**
     * A new model reports LOADING before any request is made.
     */
    private LoadingStatus loadingStatus = LoadingStatus.LOADING;

    public LoadingStatus getLoadingStatus() {
        return loadingStatus;
    }

    /**
     * Only subclasses move the status.
     */
    protected void setLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
    }
}
