package com.brivitra.patientengagement.core.component

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the component APIs. The application fills it at start-up; features look their peers up by key.
 */
class ComponentAPIProvider private constructor() {
    /**
     * Concurrent map, so registration and lookups may run on different threads without locking.
     * Null keys or values throw.
     */
    private val apis = ConcurrentHashMap<ComponentAPIKey, IComponentAPI>()

    fun registerComponentAPI(key: ComponentAPIKey, api: IComponentAPI) {
        // Registering a key again replaces the earlier API.
        apis[key] = api
    }

    /**
     * Returns the API registered under [key] when it is of type [clazz], else null.
     */
    fun <T> getComponentAPI(key: ComponentAPIKey, clazz: Class<T>): T? {
        val api = apis[key]
        // A missing key and an API of another type both give null.
        return if (clazz.isInstance(api)) clazz.cast(api) else null
    }

    companion object {
        /**
         * Created eagerly, so every caller shares one registry.
         */
        private val instance = ComponentAPIProvider()

        @JvmStatic
        fun getInstance(): ComponentAPIProvider = instance
    }
}
