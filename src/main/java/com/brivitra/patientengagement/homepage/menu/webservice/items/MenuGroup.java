/*
 * Holds one named group of menu entries, read from the server's Name and Items fields or built in
 * code; a missing Items list reads as empty.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of a person's menu entries.
 */
public class MenuGroup {
    @SerializedName("Name")
    @Nullable
    private String name;

    @SerializedName("Items")
    @Nullable
    private List<FeatureMenuItem> menuItems;

    public MenuGroup() {
    }

    public MenuGroup(@Nullable String name, List<FeatureMenuItem> menuItems) {
        this.name = name;
        this.menuItems = menuItems;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public List<FeatureMenuItem> getMenuItems() {
        // With no stored list, each call returns a new empty list, so adding to it stores nothing;
        // a stored list is returned as is.
        return menuItems == null ? new ArrayList<>() : menuItems;
    }
}
