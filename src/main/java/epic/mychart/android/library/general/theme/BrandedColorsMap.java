package epic.mychart.android.library.general.theme;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.Arrays;
import java.util.List;

/**
 * Where each branded colour stands in an organization's colour table: the table's keys (the web pages' CSS
 * colour variables) that may hold it, in the order they are tried.
 */
public enum BrandedColorsMap {
    BACKGROUND(IPETheme.BrandedColor.BACKGROUND_COLOR, "--background-color"),
    /**
     * Keys are tried in order: the bar tint falls back to the header background's key when a table
     * lacks its own.
     */
    BAR_TINT(IPETheme.BrandedColor.BAR_TINT_COLOR, "--bar-tint-color", "--header-background-color"),
    HEADER_BACKGROUND(IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, "--header-background-color"),
    HEADER_TEXT(IPETheme.BrandedColor.HEADER_TEXT_COLOR, "--header-text-color"),
    INFORMATIONAL_BACKGROUND(IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR, "--informational-background-color"),
    TINT(IPETheme.BrandedColor.TINT_COLOR, "--tint-color");

    private final IPETheme.BrandedColor color;
    private final List<String> webCssColorKeys;

    BrandedColorsMap(IPETheme.BrandedColor color, String... webCssColorKeys) {
        this.color = color;
        // The list is fixed-size: callers can read the keys but not add or remove any.
        this.webCssColorKeys = Arrays.asList(webCssColorKeys);
    }

    /**
     * Null for a colour no constant maps; BrandedTheme then skips the tables for that colour.
     */
    @Nullable
    public static BrandedColorsMap getMapping(IPETheme.BrandedColor color) {
        for (BrandedColorsMap mapping : values()) {
            if (mapping.color == color) {
                return mapping;
            }
        }
        return null;
    }

    public List<String> getWebCSSColorKeys() {
        return webCssColorKeys;
    }
}
