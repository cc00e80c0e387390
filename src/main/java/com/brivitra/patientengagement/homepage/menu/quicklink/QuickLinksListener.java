package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

/**
 * What the quick links tell the home page.
 */
public interface QuickLinksListener {
    /**
     * subjectPerson is the person who was selected when the link was shown, which may differ from
     * the one selected at the click.
     */
    void onMenuItemSelected(Context context, IPEPerson subjectPerson, FeatureMenuItem destination);

    /** @param yOffset the height the quick links take below the header */
    void onQuickLinksHeightChanged(float yOffset);

    /**
     * Something above the quick links opened ({@code fullyExpanded}) or closed, moving them and the feed down
     * by {@code expandedOffset}.
     */
    void onQuickLinksExpansionChanged(boolean fullyExpanded, int expandedOffset);

    /** The feed and quick links are to be loaded again. */
    void onFeedRefreshRequested();

    /** The feed below the quick links scrolled. */
    void onFeedScrolled();
}
