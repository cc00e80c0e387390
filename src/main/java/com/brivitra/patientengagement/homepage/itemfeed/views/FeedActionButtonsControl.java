package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedActionListener;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

import java.util.List;

/**
 * The buttons of a card, one per action. A press tells the listener of the press, then: a deep link is
 * opened, an invisible post goes as an {@link ActionMenuItem}, refresh and switch-person go as their own
 * menu items.
 */
public class FeedActionButtonsControl extends LinearLayout {
    /**
     * Something with buttons.
     */
    public interface ActionSource {
        List<Action> getActions();
    }

    /**
     * A card's action that the feed handles itself; it carries the card it belongs to.
     */
    public static class ActionMenuItem extends FeatureMenuItem {
        private final Action action;
        private final FeedItem item;

        public ActionMenuItem(Action action, FeedItem item) {
            // The action's label becomes the menu item's title and its URI the link.
            super(action.getLabel(), action.getUri());
            this.action = action;
            this.item = item;
        }

        public Action.ActionUriType getUriType() {
            return action.getUriType();
        }

        /**
         * @return the card the action belongs to
         */
        public FeedItem getAction() {
            return item;
        }
    }

    /**
     * Go back to the home page.
     */
    public static class HomeMenuItem extends FeatureMenuItem {
        public HomeMenuItem() {
            // This item has no title, only the home feature's link.
            super(null, DeepLinkFeatureIdentifier.MYCHART_HOME.getFeatureString());
        }
    }

    /**
     * No label or link is set here; only the type tells these two items apart.
     */
    public static class RefreshAction extends FeatureMenuItem {
    }

    public static class SwitchPersonAction extends FeatureMenuItem {
    }

    public FeedActionButtonsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orgId    the outside organization the card comes from, passed with its links; or null
     * @param disabled true to show the buttons without letting them be pressed
     */
    public void bindActions(ActionSource source, String orgId, IPEPerson person, FeedActionListener listener, FeedItem item, boolean disabled) {
        // Old buttons are removed first, so a rebind does not add to the previous card's buttons.
        removeAllViews();
        List<Action> actions = source.getActions();
        // With no actions the whole control is GONE and takes no space.
        setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
        for (Action action : actions) {
            Button button = new Button(getContext());
            button.setText(action.getLabel());
            // Disabled buttons are still shown, only without reacting to presses.
            button.setEnabled(!disabled);
            button.setOnClickListener(v -> {
                // The press is logged before any action, for every URI type.
                listener.logActionUsage(source, action);
                switch (action.getUriType()) {
                    case INVISIBLE_POST:
                        // The item can be null; linked accounts pass none.
                        listener.onMenuItemSelected(getContext(), person, new ActionMenuItem(action, item));
                        break;
                    case REFRESH:
                        listener.onMenuItemSelected(getContext(), person, new RefreshAction());
                        break;
                    case SWITCH_PERSON:
                        listener.onMenuItemSelected(getContext(), person, new SwitchPersonAction());
                        break;
                    default:
                        // Every other URI type opens as a deep link carrying orgId.
                        listener.openDeepLink(getContext(), person, action.getUri(), orgId);
                }
            });
            addView(button);
        }
    }
}
