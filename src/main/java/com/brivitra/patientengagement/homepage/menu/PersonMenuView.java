/*
 * Builds its layout in code: a vertical column of title, close button, single-line search field
 * and a scrolling list of entries. The list is rebuilt from the person's menu groups whenever the
 * search text changes. Each group adds its name label and then only the entries whose names
 * contain the trimmed, lower-cased filter. The group label stays even when every entry under it is
 * filtered out. Clicks go to the PersonMenuListener: the close button dismisses the menu, and an
 * entry reports itself together with the person this menu was built for.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.BuiltInMenuItems;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.Locale;

/**
 * A person's full menu: its title, a field that filters the entries, the entries by group and, last, the
 * entry that switches organizations.
 */
public class PersonMenuView extends FrameLayout {
    /**
     * Fixed for the view's lifetime; it is passed with every selected entry and returned by
     * getSelectedPerson.
     */
    private final IPEPerson person;
    /**
     * Listed in array order on each refresh.
     */
    private final MenuGroup[] menuGroups;
    private final PersonMenuListener listener;
    private final TextView titleView;
    private final EditText searchField;
    private final LinearLayout entries;

    /**
     * Builds the whole view tree first and attaches the text watcher last, then lists the entries
     * once, so the menu is filled before any typing.
     */
    public PersonMenuView(Context context, UserContext userContext, IPEPerson person, MenuGroup[] menuGroups, String title,
                          PersonMenuListener listener) {
        super(context);
        this.person = person;
        this.menuGroups = menuGroups;
        this.listener = listener;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setText(title);
        Button closeButton = new Button(context);
        closeButton.setText(R.string.wp_home_menu_close);
        // Closing is left to the listener; the view does not remove itself.
        closeButton.setOnClickListener(v -> listener.dismissPersonMenu());
        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(R.string.wp_home_menu_search_hint);
        entries = new LinearLayout(context);
        entries.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(entries);
        column.addView(titleView);
        column.addView(closeButton);
        column.addView(searchField);
        column.addView(scroller);
        // The column fills this frame in both directions.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Every edit rebuilds the list through afterTextChanged, including the programmatic clear
        // in onItemLaunched; the other two callbacks do nothing.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        // The first listing, so entries exist before the menu is shown.
        refresh();
    }

    public IPEPerson getSelectedPerson() {
        return person;
    }

    /** @return the text the entries are filtered by */
    public String getSearch() {
        return searchField.getText().toString();
    }

    /**
     * An entry was opened; with {@code clearSearch} the filter is emptied for the next time the menu shows.
     */
    public void onItemLaunched(boolean clearSearch) {
        if (clearSearch) {
            // Setting the text fires the watcher, so the list is rebuilt without a filter right
            // away.
            searchField.setText("");
        }
    }

    public void show() {
        // Starts fully transparent and fades in over 300 ms. Accessibility focus then goes to the
        // title, so screen readers start at the top of the menu.
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).start();
        AccessibilityUtil.requestAccessibilityFocus(titleView);
    }

    /**
     * Lists the entries again, filtered by the search text.
     */
    public void refresh() {
        // Clears all rows first, so each refresh builds the list from scratch instead of appending
        // to the old one.
        entries.removeAllViews();
        // Locale.ROOT keeps the case folding independent of the device language. Example: typing "
        // Lab " gives "lab", which keeps an entry named "Lab Results" and drops "Messages".
        String filter = getSearch().trim().toLowerCase(Locale.ROOT);
        for (MenuGroup group : menuGroups) {
            TextView groupName = new TextView(getContext());
            groupName.setText(group.getName());
            entries.addView(groupName);
            for (FeatureMenuItem item : group.getMenuItems()) {
                addEntry(item, filter);
            }
        }
        // The organization-switch entry always comes after every group and is filtered like the
        // others.
        addEntry(BuiltInMenuItems.getSwitchOrganizationItem(getContext()), filter);
    }

    private void addEntry(FeatureMenuItem item, String filter) {
        // A null name becomes empty text, so the lower-casing and contains check below have a
        // string to work on.
        String name = item.getName() == null ? "" : item.getName();
        if (!name.toLowerCase(Locale.ROOT).contains(filter)) {
            return;
        }
        Button entry = new Button(getContext());
        entry.setText(name);
        // Captures the item and this menu's person; what opening the entry means is up to the
        // listener.
        entry.setOnClickListener(v -> listener.onMenuItemSelected(getContext(), person, item));
        entries.addView(entry);
    }
}
