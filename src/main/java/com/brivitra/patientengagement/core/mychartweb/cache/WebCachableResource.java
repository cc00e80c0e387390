package com.brivitra.patientengagement.core.mychartweb.cache;

/**
 * Kinds of web-page files the web views may keep between loads.
 */
public enum WebCachableResource {
    Javascript,
    CSS,
    /**
     * This constant is unrelated to android.os.Bundle.
     */
    Bundle
}
