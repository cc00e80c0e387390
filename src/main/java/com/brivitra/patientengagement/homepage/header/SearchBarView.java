/*
 * Builds a horizontal row of a label, a single-line search field and a hidden Cancel button, and
 * passes the field's touches, clicks, keyboard search key and text changes, and the Cancel clicks,
 * to the SearchBarListener given through setSearchBarListener. Every hand-off is skipped while no
 * listener is set. The Cancel button's visibility is worked out again in setSearchFieldFocus and
 * setSelectedPerson, from the requested focus and the listener's isSearchOpen.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * The header's search bar: touching the field opens the search, typing asks for suggestions, the keyboard's
 * search key for results, and Cancel closes the search.
 */
public class SearchBarView extends LinearLayout {
    public final EditText searchField;
    public final View cancelButton;
    public final View searchLabel;

    /**
     * Null until setSearchBarListener is called, and it may be set back to null, so each handler
     * below checks it first.
     */
    @Nullable
    private SearchBarListener listener;

    public SearchBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(R.string.wp_home_search_label);
        searchLabel = label;
        searchField = new EditText(context);
        // A single line together with IME_ACTION_SEARCH makes the keyboard show a search key,
        // whose action id the editor listener below matches.
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Button cancel = new Button(context);
        cancel.setText(R.string.wp_home_search_cancel);
        // Cancel starts hidden and only shows through the visibility rules in setSearchFieldFocus
        // and setSelectedPerson.
        cancel.setVisibility(GONE);
        cancelButton = cancel;
        addView(searchLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the field take all the width that the label and Cancel leave
        // free.
        addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Opens the search on the touch's ACTION_UP and returns false, so the EditText still
        // handles the touch itself, placing the cursor and taking focus.
        searchField.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                listener.openSearch();
            }
            return false;
        });
        // Clicks that do not come from a touch, such as one made by an accessibility service, also
        // reach openSearch.
        searchField.setOnClickListener(v -> {
            if (listener != null) {
                listener.openSearch();
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for any other action lets the field's default handling go on;
            // returning true consumes the search action.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || listener == null) {
                return false;
            }
            listener.runSearch(searchField.getText().toString(), null);
            return true;
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Suggestions are asked for only while the search is open and the field has focus,
                // so text set while the field is unfocused or the search is closed sends no query.
                if (listener != null && listener.isSearchOpen() && searchField.hasFocus()) {
                    listener.runSearchQuery(s.toString(), null);
                }
            }
        });
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.closeSearch(true);
            }
        });
    }

    public void setSearchBarListener(@Nullable SearchBarListener listener) {
        this.listener = listener;
    }

    /**
     * Gives the field the focus and the keyboard, or takes both away.
     */
    public void setSearchFieldFocus(boolean focused) {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Cancel stays visible whenever the search is open, even while focus is being taken away;
        // for example, focused=false with an open search keeps it shown.
        cancelButton.setVisibility(focused || (listener != null && listener.isSearchOpen()) ? VISIBLE : GONE);
        if (focused) {
            // Focus comes before showSoftInput because the keyboard attaches to the focused view.
            searchField.requestFocus();
            keyboard.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchField.clearFocus();
            // Hiding uses the field's window token, so it only works while the field is attached
            // to a window.
            keyboard.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    /**
     * The field's hint names whose record the search covers.
     */
    public void setSelectedPerson(@Nullable IPEPerson person) {
        // Unlike setSearchFieldFocus, focus plays no part here: Cancel shows only while the search
        // is open.
        cancelButton.setVisibility(listener != null && listener.isSearchOpen() ? VISIBLE : GONE);
        // A null person clears the hint; otherwise the person's nickname is formatted into the
        // hint string.
        searchField.setHint(person == null ? null : getContext().getString(R.string.wp_home_search_hint, person.getNickname()));
    }
}
