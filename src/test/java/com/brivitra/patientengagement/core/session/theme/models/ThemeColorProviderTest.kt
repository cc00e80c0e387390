/*
 * Checks how theme colours are looked up and tests the colour helpers that the lookup relies on.
 * The first test registers a reflective proxy as the ref component API. The provider then resolves
 * a branded colour by trying that API's keys in order against the theme's colour table. The second
 * test pins hex parsing in both byte orders. The third checks that contrast enforcement reaches
 * the requested ratio against white and against black, and where the ratio cannot be reached it
 * ends at a limit colour.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

/** Theme colours come from the theme's colour table under the ref component's keys; contrast is enforced. */
@RunWith(AndroidJUnit4::class)
class ThemeColorProviderTest {
    @Test
    fun brandedColorFromFirstKeyWithAValue() {
        // "missing" has no entry in the colour table, so the lookup must skip it and take
        // "--tint". "--other" comes after that hit and must not be used.
        val keys = mapOf(BrandedColor.TINT_COLOR to listOf("missing", "--tint", "--other"))
        // The proxy answers only getWebCssColorKeys, from the map. Other methods with a primitive
        // Boolean return get false, since null cannot be unboxed, and every other method gets
        // null.
        val refApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMyChartRefComponentAPI::class.java)) { _, method, args ->
            if (method.name == "getWebCssColorKeys") keys[args[0]] else if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IMyChartRefComponentAPI
        // The provider finds the API through this shared registry, so it has to be registered
        // before getColor is called.
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, refApi)
        // "#11223380" is read as RRGGBBAA: 11, 22 and 33 are red, green and blue, and 80 is the
        // alpha. That gives argb(0x80, 0x11, 0x22, 0x33), as checked below.
        val provider = ThemeColorProvider(ThemeSettings(ThemeColors(hashMapOf("--tint" to "#11223380", "--other" to "#FFFFFF"))))

        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), provider.getColor(BrandedColor.TINT_COLOR))
        // BACKGROUND_COLOR has no key list in the map, so the proxy returns null and getColor
        // returns null as well.
        assertNull(provider.getColor(BrandedColor.BACKGROUND_COLOR))
    }

    @Test
    fun hexParsing() {
        // In RRGGBBAA a six-digit value has no alpha byte, so it comes out opaque and equals
        // Color.rgb.
        assertEquals(Color.rgb(0xDB, 0xDB, 0xDB), ColorUtils.parseHexColor("#dbdbdb", HexColorFormat.RRGGBBAA))
        // In AARRGGBB the leading 80 is the alpha, so the same colour as the tint above is built
        // from a differently ordered string.
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), ColorUtils.parseHexColor("#80112233", HexColorFormat.AARRGGBB))
        // Without the leading '#' the string is refused, as are the blank input and the non-hex
        // digits below.
        assertNull(ColorUtils.parseHexColor("80112233", HexColorFormat.AARRGGBB))
        assertNull(ColorUtils.parseHexColor(" ", HexColorFormat.RRGGBBAA))
        assertNull(ColorUtils.parseHexColor("#zz0000", HexColorFormat.RRGGBBAA))
    }

    @Test
    fun ensureContrastDarkensOrLightensUntilTheRatioIsMet() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A light blue on white starts below 4.5:1 and has to be darkened. The result is checked
        // with the androidx contrast formula, not the helper's own.
        val darkened = ColorUtils.ensureContrast(context, Color.rgb(0x66, 0xAA, 0xFF), Color.WHITE, false, 4.5)
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(darkened, Color.WHITE) >= 4.5)
        // A dark blue on black is lightened instead of darkened.
        val lightened = ColorUtils.ensureContrast(context, Color.rgb(0x30, 0x30, 0x60), Color.BLACK, false, 4.5)
        assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(lightened, Color.BLACK) >= 4.5)
        // unreachable ratio: the color ends at the limit, a translucent one with its alpha kept
        assertEquals(Color.WHITE, ColorUtils.ensureContrast(context, Color.GRAY, Color.BLACK, false, 30.0))
        var translucent: Int? = null
        // The case runs on a daemon thread joined for at most ten seconds. If the loop never ends,
        // translucent stays null and the assertion fails instead of the run hanging.
        thread(isDaemon = true) {
            translucent = ColorUtils.ensureContrast(context, Color.argb(0x80, 0x66, 0xAA, 0xFF), Color.WHITE, false, 30.0)
        }.join(10_000)
        // Against white the limit is black, so the channels become 0, 0, 0.
        assertEquals(Color.argb(0x80, 0, 0, 0), translucent)
    }
}
