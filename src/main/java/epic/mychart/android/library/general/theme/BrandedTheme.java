package epic.mychart.android.library.general.theme;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.models.ThemeColors;
import com.brivitra.patientengagement.core.utilities.color.ColorUtils;
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat;

import java.util.List;

import epic.mychart.android.library.R;

/**
 * An organization's theme: its colour tables (the first one with a colour wins), then the colours of its
 * legacy theme, then the app's own.
 */
public class BrandedTheme implements IPETheme {
    @Nullable
    private final String name;
    @Nullable
    private final List<?> colorsList;
    @Nullable
    private final BrandedTheme legacyThemeElements;

    /**
     * @param colorsList          the organization's colour tables ({@link ThemeColors})
     * @param packagePath         where the theme's resources come from (unused: the app carries no theme packages)
     * @param hasLoadedResources  whether those resources were loaded (likewise unused)
     * @param legacyThemeElements the organization's legacy theme, consulted for colours the tables lack
     */
    public BrandedTheme(@Nullable String name, @Nullable List<?> colorsList, @Nullable String packagePath, boolean hasLoadedResources,
                        @Nullable BrandedTheme legacyThemeElements) {
        this.name = name;
        this.colorsList = colorsList;
        this.legacyThemeElements = legacyThemeElements;
    }

    @Nullable
    List<?> getColorsList() {
        return colorsList;
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color) {
        // Lookup order is this theme's tables, then the legacy theme (which runs the same chain),
        // then the app's colours.
        Integer fromTables = findColor(color);
        if (fromTables != null) {
            return fromTables;
        }
        if (legacyThemeElements != null) {
            return legacyThemeElements.getBrandedColor(context, color);
        }
        // Reached only with no legacy theme; every colour not listed, bar tint and header
        // background included, takes the branded tint.
        switch (color) {
            case BACKGROUND_COLOR:
            case HEADER_TEXT_COLOR:
                return ContextCompat.getColor(context, R.color.wp_White);
            case INFORMATIONAL_BACKGROUND_COLOR:
                return ContextCompat.getColor(context, R.color.wp_branded_informational_background);
            default:
                return ContextCompat.getColor(context, R.color.wp_branded_tint);
        }
    }

    @Nullable
    private Integer findColor(BrandedColor color) {
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        // No tables or an unmapped colour means no answer here, not an error.
        if (colorsList == null || mapping == null) {
            return null;
        }
        for (Object table : colorsList) {
            // The list is untyped; entries that are not ThemeColors are skipped rather than
            // failing the lookup.
            if (!(table instanceof ThemeColors)) {
                continue;
            }
            // Tables come first and keys second, so an earlier table's fallback key beats a later
            // table's primary key.
            for (String key : mapping.getWebCSSColorKeys()) {
                String hex = ((ThemeColors) table).getHexColor(key);
                // Values are read as RRGGBBAA; one that parses to null moves on to the next key
                // instead of ending the search.
                Integer parsed = hex == null ? null : ColorUtils.Companion.parseHexColor(hex, HexColorFormat.RRGGBBAA);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String currentThemeName() {
        return name;
    }
}
