package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

/**
 * The menu entries the home page itself adds to what the server sends, recognized by their links: the one
 * that opens the full menu, switching or linking organizations, and the linked accounts.
 */
public final class BuiltInMenuItems {
    private BuiltInMenuItems() {
    }

    public static FeatureMenuItem getMenuItem(Context context) {
        // The home page knows these entries by their links, so the link strings must match what it
        // looks for; the labels are free to change.
        return new FeatureMenuItem(context.getString(R.string.wp_home_menu_item_menu), "epichttp://menu");
    }

    public static FeatureMenuItem getSwitchOrganizationItem(Context context) {
        return new FeatureMenuItem(context.getString(R.string.wp_home_menu_item_switch_organization),
                "epichttp://" + DeepLinkFeatureIdentifier.ORG_SELECT.getFeatureString());
    }

    public static FeatureMenuItem getLinkAccountItem(Context context) {
        return new FeatureMenuItem(context.getString(R.string.wp_home_menu_item_link_account), "epichttp://linkaccount");
    }

    public static FeatureMenuItem getLinkedFeatureItem() {
        // No title: only the link identifies this entry.
        return new FeatureMenuItem(null, "epichttp://" + DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.getFeatureString());
    }
}
