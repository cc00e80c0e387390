package com.brivitra.patientengagement.core.webservice;

import androidx.annotation.Nullable;

public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(@Nullable T response);
}
