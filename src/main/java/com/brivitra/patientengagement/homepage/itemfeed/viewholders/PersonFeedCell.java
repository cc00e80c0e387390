/*
 * Binds a PersonFeedItem to the header line: the person's nickname and the group's card total
 * formatted into one string, drawn in that person's text colour.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;

/**
 * The header of a person's group: the name and the number of cards, in the person's colour.
 */
public class PersonFeedCell extends BaseFeedCell {
    private TextView name;

    public PersonFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindViews() {
        // The base bindViews does nothing, so there is no super call to make.
        name = findViewById(R.id.wp_person_name);
    }

    @Override
    public void bindFeedItem(AbstractFeedItem item) {
        PersonFeedItem header = (PersonFeedItem) item;
        // The cast throws when the item is not a PersonFeedItem; the string takes the nickname and
        // then the total.
        name.setText(getResources().getString(R.string.wp_home_feed_person_header, header.getPerson().getNickname(), header.getFeedTotal()));
        name.setTextColor(header.getPerson().getTextColor(getContext()));
    }
}
