package com.brivitra.patientengagement.onboarding

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentAPI
import java.lang.reflect.Proxy

/**
 * Test double of component APIs whose implementation comes later (the ref component, the application):
 * records each call and answers from [answers], else false / 0 / null.
 */
class RecordingComponent(private val answers: Map<String, (Array<out Any?>) -> Any?> = emptyMap()) {
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    fun called(name: String): Boolean = calls.any { it.first == name }

    fun args(name: String): List<Any?> = calls.last { it.first == name }.second

    /** Registers one proxy implementing every interface given, under every key given. */
    fun register(keys: List<ComponentAPIKey>, vararg interfaces: Class<*>) {
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, interfaces) { self, method, args ->
            val a = args ?: emptyArray()
            when {
                method.declaringClass == Any::class.java -> when (method.name) {
                    "equals" -> self === a[0]
                    "hashCode" -> System.identityHashCode(self)
                    else -> "RecordingComponent"
                }
                else -> {
                    calls += method.name to a.toList()
                    answers[method.name]?.invoke(a) ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false
                        Integer.TYPE -> 0
                        else -> null
                    }
                }
            }
        } as IComponentAPI
        keys.forEach { ComponentAPIProvider.getInstance().registerComponentAPI(it, proxy) }
    }
}
