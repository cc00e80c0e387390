/*
 * Builds the group header from a person and that person's card count; it is made in code, not read
 * from JSON.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * The header of one person's group of cards, with the number of cards.
 */
public class PersonFeedItem extends AbstractFeedItem {
    private IPEPerson person;
    private int feedTotal;

    /**
     * Leaves person null and the total 0.
     */
    public PersonFeedItem() {
    }

    public PersonFeedItem(IPEPerson person, int feedTotal) {
        this.person = person;
        this.feedTotal = feedTotal;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_person_cell;
    }

    public IPEPerson getPerson() {
        return person;
    }

    public int getFeedTotal() {
        return feedTotal;
    }

    /**
     * Lets the header's count change after it is built without making a new header.
     */
    public void setFeedTotal(int feedTotal) {
        this.feedTotal = feedTotal;
    }
}
