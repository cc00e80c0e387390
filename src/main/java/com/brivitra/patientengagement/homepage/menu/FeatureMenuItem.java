package com.brivitra.patientengagement.homepage.menu;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of the home page's menus and quick links: a name and the link it opens.
 */
public class FeatureMenuItem {
    /**
     * Null when the server sends no Name; the person menu shows such an entry with empty text.
     */
    @SerializedName("Name")
    @Nullable
    private String name;

    @SerializedName("LaunchUri")
    private String launchUri;

    /** The key of the app feature the link opens, as the server names it. */
    @SerializedName("ApplicationKey")
    @Nullable
    private String applicationKey;

    /**
     * Needed by Gson; every field stays null until it fills them.
     */
    public FeatureMenuItem() {
    }

    /**
     * An item built by hand has no application key.
     */
    public FeatureMenuItem(@Nullable String name, String launchUri) {
        this.name = name;
        this.launchUri = launchUri;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    @Nullable
    public String getApplicationKey() {
        return applicationKey;
    }
}
