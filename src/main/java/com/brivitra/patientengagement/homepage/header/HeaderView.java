/*
 * Builds its views in code: a top bar holding a title row and the search bar, with the fun fact
 * text and the person picker stacked below it. Taps go to HeaderListener and QuickLinksListener.
 * After each layout, a change in top bar height is reported. The header's height is driven through
 * its minimum height: expandTo records the grown height, setScrollProgress interpolates between
 * that height and the top bar's, and TalkBack freezes it. The picker and the Menu button do
 * nothing until bind, the listeners and the menu model are set.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.BuiltInMenuItems;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksListener;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

/**
 * The home page's header: the organization's name (tapped for a fun fact), the person whose record is shown
 * (tapped for the person picker), the Menu button and the search bar. Below its top bar it grows behind the
 * quick links, and shrinks as the feed scrolls over them.
 */
public class HeaderView extends FrameLayout {
    /**
     * Set in the constructor and used by setSearchBarListener and setSelectedPerson without a null
     * check, so it has to stay non-null.
     */
    @Nullable
    public SearchBarView searchBar;

    private final LinearLayout topBar;
    private final TextView titleView;
    private final TextView personButton;
    private final Button menuButton;
    private final TextView funFactView;
    private final LinearLayout personPicker;
    @Nullable
    private HeaderListener headerListener;
    @Nullable
    private QuickLinksListener quickLinksListener;
    @Nullable
    private MenusLiveModel menusModel;
    @Nullable
    private UserContext userContext;
    @Nullable
    private IPEPerson selectedPerson;
    /**
     * The last height given to expandTo. It is 0 until then, so getExpandedHeight falls back to
     * the top bar height.
     */
    private int expandedHeight;
    /**
     * Starts at -1, which no real height equals, so the first layout always reports.
     */
    private int lastTopBarHeight = -1;
    /**
     * Whether the fun fact's space is open and the quick links were told of it. This is kept apart
     * from whether its text is visible (setFunFactShown).
     */
    private boolean funFactExpanded;
    private boolean talkBackEnabled;

    public HeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(context);
        titleView = new TextView(context);
        personButton = new TextView(context);
        menuButton = new Button(context);
        menuButton.setText(R.string.wp_home_menu_item_menu);
        // A zero width with weight 1 gives the title whatever the person button and the Menu
        // button leave free.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(personButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleRow.addView(menuButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        searchBar = new SearchBarView(context);
        funFactView = new TextView(context);
        funFactView.setText(R.string.wp_home_fun_fact);
        funFactView.setVisibility(GONE);
        personPicker = new LinearLayout(context);
        personPicker.setOrientation(LinearLayout.VERTICAL);
        // The picker's visibility is its open state, as isPersonPickerOpen reads it.
        personPicker.setVisibility(GONE);
        topBar.addView(titleRow);
        topBar.addView(searchBar);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(topBar);
        column.addView(funFactView);
        column.addView(personPicker);
        // The column wraps its content, so the header's height is the larger of that content and
        // the minimum height set by expandTo, setScrollProgress or setTalkBackEnabled.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView.setOnClickListener(v -> {
            // A fun fact is requested only when the listener says fun facts are shown.
            if (headerListener != null && headerListener.shouldShowFunFacts()) {
                headerListener.onFunFactRequested();
            }
        });
        personButton.setOnClickListener(v -> openPersonPicker());
        menuButton.setOnClickListener(v -> {
            // The Menu button stays inert until the menus model reports SUCCESS. The selected
            // person, which may be null, is passed on.
            if (quickLinksListener != null && menusModel != null && menusModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS) {
                quickLinksListener.onMenuItemSelected(getContext(), selectedPerson, BuiltInMenuItems.getMenuItem(getContext()));
            }
        });
        // Taps on the top bar that its clickable children don't take scroll the feed back to the
        // top.
        topBar.setOnClickListener(v -> {
            if (headerListener != null) {
                headerListener.scrollFeedToTop();
            }
        });
    }

    public void setHeaderListener(@Nullable HeaderListener listener) {
        headerListener = listener;
    }

    public void setSearchBarListener(@Nullable SearchBarListener listener) {
        searchBar.setSearchBarListener(listener);
    }

    public void setQuickLinksListener(@Nullable QuickLinksListener listener) {
        quickLinksListener = listener;
    }

    public void setMenu(@Nullable MenusLiveModel menusModel) {
        this.menusModel = menusModel;
    }

    public void bind(UserContext userContext, @Nullable IPEPerson person) {
        this.userContext = userContext;
        IPEOrganization organization = userContext.getOrganization();
        // With no organization, the title and background stay as they were.
        if (organization != null) {
            // The brand name wins over the organization name when it is set.
            titleView.setText(organization.getMyChartBrandName() != null ? organization.getMyChartBrandName() : organization.getOrganizationName());
            if (organization.getTheme() != null) {
                setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
            }
        }
        // Goes through setSelectedPerson so the person button and the search bar follow as well.
        setSelectedPerson(person);
    }

    public void setSelectedPerson(@Nullable IPEPerson person) {
        selectedPerson = person;
        // A null person clears the label.
        personButton.setText(person == null ? null : person.getNickname());
        searchBar.setSelectedPerson(person);
    }

    public void setWindowInsets(WindowInsetsCompat windowInsets) {
        // Only the status bar's top inset is used. As padding, it is counted in getTopBarHeight
        // and getHeaderLabelBottom.
        setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);
    }

    /** @return the height of the header down to the bottom of its search bar */
    public int getTopBarHeight() {
        // This is 0 before the first layout apart from the padding.
        return getPaddingTop() + topBar.getHeight();
    }

    /** @return where the line with the person's name ends */
    public int getHeaderLabelBottom() {
        // getBottom is measured within the title row. That row sits at the top of the top bar and
        // the column, so adding the padding gives the distance from the header's top.
        return getPaddingTop() + personButton.getBottom();
    }

    public int getExpandedHeight() {
        // This is never less than the top bar, for example before expandTo or after expandTo(0).
        return Math.max(expandedHeight, getTopBarHeight());
    }

    /**
     * Grows the header to {@code height}, behind what is below its top bar.
     */
    public void expandTo(int height, boolean animate) {
        expandedHeight = height;
        // As a minimum height, taller content still wins over it.
        setMinimumHeight(height);
    }

    /**
     * Shrinks the grown part as the feed scrolls over it: 0 is fully grown, 1 down to the top bar.
     */
    public void setScrollProgress(float progress) {
        // Returning here keeps the height that setTalkBackEnabled pinned.
        if (talkBackEnabled) {
            return;
        }
        int topBarHeight = getTopBarHeight();
        // For example, a top bar of 200 and an expanded height of 500 at progress 0.5 give 200 +
        // 0.5 × 300 = 350. Progress 0 gives 500 and progress 1 gives 200. The max(0, …) keeps the
        // grown part from going negative when the expanded height is below the top bar.
        setMinimumHeight(Math.round(topBarHeight + (1f - progress) * Math.max(0, expandedHeight - topBarHeight)));
        // Collapse is reported on every call at 1 or more, not just the first.
        if (progress >= 1f && headerListener != null) {
            headerListener.onHeaderCollapsed();
        }
    }

    /** With a screen reader the header keeps its size. */
    public void setTalkBackEnabled(boolean enabled) {
        talkBackEnabled = enabled;
        if (enabled) {
            // Pins the full height. Turning TalkBack off restores nothing until the next
            // setScrollProgress.
            setMinimumHeight(expandedHeight);
        }
    }

    /**
     * Shows or hides the person's name, the Menu button and the search bar, faded over {@code durationMs}.
     */
    public void setControlsVisible(boolean visible, int durationMs) {
        for (View control : new View[]{personButton, menuButton, searchBar}) {
            // Cancelling stops an earlier fade's end action from overriding this one. Making the
            // control visible first lets a fade-in show.
            control.animate().cancel();
            control.setVisibility(VISIBLE);
            control.animate().alpha(visible ? 1f : 0f).setDuration(durationMs)
                    .withEndAction(() -> control.setVisibility(visible ? VISIBLE : INVISIBLE)).start();
        }
    }

    /** In splash mode (the proxy splash screen) the controls are hidden. */
    public void setSplashMode(boolean splashMode, boolean animate) {
        // Without animation, the fade runs in 0 ms.
        setControlsVisible(!splashMode, animate ? 300 : 0);
    }

    /**
     * @return false when the page refused the picker
     */
    public boolean openPersonPicker() {
        if (isPersonPickerOpen()) {
            // A picker that is already open counts as success.
            return true;
        }
        // The picker needs bind to have run and the listener's consent.
        if (userContext == null || headerListener == null || !headerListener.onPersonPickerOpening()) {
            return false;
        }
        // The feed pauses its layout here, and the fade's end action resumes it.
        headerListener.prepareFeedForAnimation();
        // The choices are rebuilt from the current person list on each opening.
        personPicker.removeAllViews();
        for (IPEPerson person : userContext.getPersonList()) {
            Button choice = new Button(getContext());
            choice.setText(person.getNickname());
            choice.setOnClickListener(v -> onPersonPicked(person));
            personPicker.addView(choice);
        }
        personPicker.setAlpha(0f);
        personPicker.setVisibility(VISIBLE);
        personPicker.animate().alpha(1f).setDuration(300).withEndAction(() -> headerListener.resumeFeedLayout()).start();
        return true;
    }

    public boolean isPersonPickerOpen() {
        return personPicker.getVisibility() == VISIBLE;
    }

    private void onPersonPicked(IPEPerson person) {
        // The header updates before the listener hears of the choice, and the picker closes last.
        setSelectedPerson(person);
        if (headerListener != null) {
            headerListener.onPersonSelected(person);
        }
        closePersonPicker(true);
    }

    private void closePersonPicker(boolean animated) {
        personPicker.setVisibility(GONE);
        // The choices are dropped, since the next opening rebuilds them.
        personPicker.removeAllViews();
        if (headerListener != null) {
            headerListener.onPersonPickerClosed(animated);
        }
    }

    /**
     * @return true when Back closed the person picker or the fun fact
     */
    public boolean handleBackPressed() {
        // Back closes the picker before the fun fact.
        if (isPersonPickerOpen()) {
            closePersonPicker(true);
            return true;
        }
        if (funFactExpanded) {
            setFunFactExpanded(false);
            return true;
        }
        return false;
    }

    /**
     * Opens the space below the top bar and shows a fun fact in it.
     */
    public void showFunFact() {
        funFactView.setVisibility(VISIBLE);
        // Only the first opening grows the space and tells the quick links. Later calls just show
        // the text again.
        if (!funFactExpanded) {
            funFactExpanded = true;
            // The text is measured here because it may not be laid out yet. Its width is capped at
            // the header's width, floored at 1 for a header not yet laid out.
            funFactView.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            if (quickLinksListener != null) {
                quickLinksListener.onQuickLinksExpansionChanged(true, funFactView.getMeasuredHeight());
            }
        }
        if (headerListener != null) {
            // The feed's layout is resumed on every call, even when the space was already open.
            headerListener.resumeFeedLayout();
        }
    }

    /**
     * Closes the fun fact's space; opening it goes through {@link #showFunFact()}.
     */
    public void setFunFactExpanded(boolean expanded) {
        if (expanded) {
            showFunFact();
            return;
        }
        if (funFactExpanded) {
            funFactExpanded = false;
            // The height measured in showFunFact is reused, so the quick links shrink by the same
            // amount they grew.
            int height = funFactView.getMeasuredHeight();
            funFactView.setVisibility(GONE);
            if (quickLinksListener != null) {
                quickLinksListener.onQuickLinksExpansionChanged(false, height);
            }
        }
    }

    /**
     * Shows or hides the fun fact's text, leaving its space as it is.
     * @return whether the text was shown before
     */
    public boolean setFunFactShown(boolean shown) {
        boolean wasShown = funFactView.getVisibility() == VISIBLE;
        // While the space is open, hidden text stays INVISIBLE and keeps the space. Otherwise it
        // is GONE.
        funFactView.setVisibility(shown ? VISIBLE : (funFactExpanded ? INVISIBLE : GONE));
        return wasShown;
    }

    /**
     * The organization's name tells a screen reader that it gives a fun fact when it does.
     */
    public void setEpicLogoAltTextForFunFacts(boolean funFactsAvailable) {
        CharSequence name = titleView.getText();
        // The description string is formatted with the organization's name.
        titleView.setContentDescription(funFactsAvailable ? getContext().getString(R.string.wp_home_fun_fact_logo_description, name) : name);
    }

    public void focusHeaderForAccessibility() {
        AccessibilityUtil.requestAccessibilityFocus(titleView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int topBarHeight = getTopBarHeight();
        // lastTopBarHeight is only updated when a listener is set. A change that happens with no
        // listener is therefore still reported at a later layout once a listener is set.
        if (topBarHeight != lastTopBarHeight && headerListener != null) {
            lastTopBarHeight = topBarHeight;
            // Posting runs the listener after this layout pass rather than during it.
            post(() -> {
                headerListener.onHeaderHeightChanged(topBarHeight);
                headerListener.onHeaderLayoutChanged();
            });
        }
    }
}
