/*
 * Checks the User-Agent string built from a product name, the app version, the device model and
 * the OS release. It also checks that the application API's flag switches the set product name to
 * a fixed one.
 */
package com.brivitra.patientengagement.core.webservice

import android.os.Build
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.lang.reflect.Proxy

/** The User-Agent every request carries. */
@RunWith(AndroidJUnit4::class)
class UserAgentProviderTest {
    @Test
    fun productNameVersionModelAndOs() {
        // The expected model has whitespace and parentheses replaced by underscores, so the test
        // assumes the provider writes the model in the same form.
        val model = Build.MODEL.replace("\\s".toRegex(), "_").replace('(', '_').replace(')', '_')
        var usesMyChartUserAgent = false
        // The proxy reads usesMyChartUserAgent on every call, so changing the local variable later
        // changes the answer without registering the API again.
        val appApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IApplicationComponentAPI::class.java)) { _, method, _ ->
            if (method.name == "usesMyChartUserAgent") usesMyChartUserAgent else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IApplicationComponentAPI
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, appApi)
        val provider = UserAgentProvider.getInstance()
        provider.setProductName("MyApp")
        assertEquals("MyApp/11.5.2 model/$model OS/${Build.VERSION.RELEASE}", provider.buildUserAgent())

        usesMyChartUserAgent = true
        // With the flag on, only the product name changes; the version, model and OS parts stay
        // the same.
        assertEquals("EpicMyChart-Android/11.5.2 model/$model OS/${Build.VERSION.RELEASE}", provider.buildUserAgent())
    }
}
