/*
 * Backs the home feed RecyclerView with one flat list of items; every rebuild puts two reusable
 * spacer items first and a footer spacer last, with a loading placeholder, an error item, or
 * per-subject groups from setSubjects in between. A group may open with a PersonFeedItem header,
 * and binding scans back from a position to the nearest header to pick the holder's person and
 * side bar colour. View types are item classes numbered as first seen, and onCreateViewHolder
 * instantiates that class reflectively to learn its layout. Each cell is wrapped in a shared
 * container that draws the side bar, and accessibility traversal is chained from cell to cell
 * through view tags.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.FeedActionListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore.ExploreMoreGroupFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.LoadingFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsFeedItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter {

    /**
     * Person returned for positions with no group header above them; set by setSubjects.
     */
    private IPEPerson fallbackPerson;
    /**
     * Passed to Subject.getPerson in setSubjects and removeItem, so setUserContext should run
     * before those calls.
     */
    private UserContext userContext;
    private FeedActionListener cellListener;
    private FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;
    // Weak reference so the adapter does not keep the FeedView alive
    private WeakReference<FeedView> feedViewRef;
    /**
     * RecyclerView positions index straight into this list; after every rebuild indexes 0 and 1
     * hold the top and bottom spacers, so content starts at position 2.
     */
    private List<AbstractFeedItem> feedItems;
    /**
     * A class's index here is its view type number; entries are only appended, so a number keeps
     * meaning the same class for the adapter's lifetime.
     */
    private List<Class> itemViewClasses = new ArrayList<>();
    /**
     * These four items are created once and re-added on each rebuild, so indexOf can still find
     * them later.
     */
    private SpacerFeedItem topSpacer;
    private SpacerFeedItem bottomSpacer;
    private LoadingFeedItem loadingItem;
    private SpacerFeedItem footerSpacer;

    public FeedAdapter(FeedActionListener listener,
                       FastPassFeedItem.IFeedCellPostResponseListener responseListener,
                       FeedView feedView) {
        cellListener = listener;
        postResponseListener = responseListener;
        feedViewRef = new WeakReference<>(feedView);
        feedItems = new ArrayList<>();
        topSpacer = new SpacerFeedItem();
        bottomSpacer = new SpacerFeedItem();
        loadingItem = new LoadingFeedItem();
        footerSpacer = new SpacerFeedItem();
        // A new adapter shows only the loading placeholder between the spacers until subjects are
        // set.
        resetItems(true);
    }

    /**
     * Headers exist only when setSubjects added them, so a false result here hides every side bar.
     */
    private boolean hasPersonItem() {
        if (feedItems == null) {
            return false;
        }

        for (AbstractFeedItem item : feedItems) {
            if (item instanceof PersonFeedItem) {
                return true;
            }
        }

        // Without any PersonItem, the items are not grouped
        return false;
    }

    // Scans back from the given index to find the PersonItem that comes before it and returns the person described by it.
    // Returns the fallback person if an explore-more or linked-accounts item comes first or no PersonItem could be found.
    private IPEPerson findPersonAt(int index) {
        AbstractFeedItem item;

        // A do-while checks the item at index itself first, so a header position yields its own
        // person; an out-of-range index gets null from getItemAt and just keeps scanning. With
        // [top, bottom, header A, x, y], index 4 visits y, then x, then header A and returns A.
        do {
            item = getItemAt(index);

            if (item instanceof PersonFeedItem) {
                PersonFeedItem personFeedItem = (PersonFeedItem) item;
                return personFeedItem.getPerson();
            } else if (item instanceof ExploreMoreGroupItem || item instanceof LinkedAccountsFeedItem) {
                return fallbackPerson;
            }

            index--;
        } while (index >= 0);

        return fallbackPerson;
    }

    private boolean hasErrorBanner(View cellRootView) {
        // Searches the whole window hierarchy, not only the list; a banner that is absent or not
        // VISIBLE counts as none.
        View errorBanner = findRootView(cellRootView).findViewWithTag("ACCESSIBILITY_H2G_ERROR_BANNER");

        if (errorBanner != null) {
            return (errorBanner.getVisibility() == View.VISIBLE);
        }

        return false;
    }

    private boolean isSideBarVisibleAt(int index) {
        if (hasPersonItem()) {
            AbstractFeedItem item = getItemAt(index);

            if (item == null) {
                // Invalid index
                return false;
            }

            // Out-of-range positions return false, so the checks at position - 1 and position + 1
            // in bindFeedCell treat the ends of the list as group edges.
            return item.shouldShowSideBar();
        } else {
            return false;
        }
    }

    private int getPersonColor(Context context, int index) {
        // Black is used when no header is found above and no fallback person is set.
        IPEPerson person = findPersonAt(index);

        if (person != null) {
            return person.getColor(context);
        } else {
            return Color.BLACK;
        }
    }

    private View findRootView(View view) {
        // Climbs through getRootView until a view is its own root and returns that topmost view.
        return view.getRootView() != null && view.getRootView() != view ? findRootView(view.getRootView()) : view;
    }

    void resetItems(boolean notifyAdapter) {
        feedItems.clear();

        feedItems.add(topSpacer);
        feedItems.add(bottomSpacer);

        feedItems.add(loadingItem);

        feedItems.add(footerSpacer);

        // Passing false lets the caller skip the full data-set refresh.
        if (notifyAdapter) {
            refresh();
        }
    }

    public boolean removeItem(List<Subject> subjects, FeedItem itemToDelete) {
        if (feedItems == null) {
            return false;
        }

        // The count written to the header is read from the matching Subject's own list, not
        // counted here, so it reflects that list's size at call time.
        int itemIndex = feedItems.indexOf(itemToDelete);

        if (itemIndex != -1) {
            feedItems.remove(itemIndex);
            this.notifyItemRemoved(itemIndex);

            // After the removal itemIndex holds the former next item; the check skips this when
            // the removed item was last.
            if (itemIndex < feedItems.size()) {
                // Notify the next cell so that the person bar may be adjusted
                this.notifyItemChanged(itemIndex);
            }
            // Only for itemIndex of 2 or more, so the item refreshed is never the top spacer.
            if (itemIndex - 1 > 0) {
                this.notifyItemChanged(itemIndex - 1);
            }

            int feedTotal = 0;
            if (itemIndex - 1 > 0) {
                IPEPerson person = findPersonAt(itemIndex - 1);
                for (Subject subject : subjects) {
                    // Matching uses ==, so the Subject must hand back the same person instance the
                    // header was built with; if none matches, feedTotal stays 0.
                    if (subject.getPerson(userContext) == person) {
                        feedTotal = subject.getFeedItems().size();
                        if (feedTotal == 0) {
                            // The subject has no more items, so display a Zero State Feed Item
                            feedItems.add(itemIndex, new ZeroStateFeedItem(subject.getZeroStateInfo()));
                            this.notifyItemInserted(itemIndex);
                        }
                    }
                }

                // Update the person group header's item count
                // (the group's header is the nearest one above the removed item)
                while (itemIndex > 2 && !(feedItems.get(itemIndex - 1) instanceof PersonFeedItem)) {
                    itemIndex--;
                }
                if (hasPersonItem() && feedItems.get(itemIndex - 1) instanceof PersonFeedItem) {
                    PersonFeedItem personFeedItem = (PersonFeedItem) feedItems.get(itemIndex - 1);
                    personFeedItem.setFeedTotal(feedTotal);
                    this.notifyItemChanged(itemIndex - 1);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    public void bindFeedCell(FeedViewHolder holder, final int position) {
        // The person is set before binding so the cell can read it through its container holder
        // while it binds.
        holder.setPerson(findPersonAt(position));
        // Each step has its own try so a failing item bind still gets its side bar and
        // accessibility setup.
        try {
            holder.bindItem(getItemAt(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int color = getPersonColor(holder.itemView.getContext(), position);
            // A rounded top corner is drawn when the previous position shows no bar, a rounded
            // bottom when the next shows none; an item whose two neighbours both lack a bar gets
            // both corners.
            holder.updateSideBar(isSideBarVisibleAt(position),
                    !isSideBarVisibleAt(position - 1),
                    !isSideBarVisibleAt(position + 1),
                    color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tag lets the cell at the next position find this one as its traversal predecessor.
        holder.itemView.setTag("ACCESSIBILITY_FEED_" + position);
        ViewCompat.setAccessibilityDelegate(holder.itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // position is captured at bind time; 2 is the first content position after the two
                // spacers.
                if (position == 2) {
                    // The first feed cell links to the error banner's dismiss button if the banner is shown, otherwise to the last quick link
                    if (hasErrorBanner(holder.itemView)) {
                        info.setTraversalAfter(findRootView(holder.itemView).findViewWithTag("ACCESSIBILITY_H2G_ERROR_BANNER_DISMISS"));
                    } else {
                        info.setTraversalAfter(findRootView(holder.itemView).findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM"));
                    }
                } else {
                    info.setTraversalAfter(findRootView(holder.itemView).findViewWithTag("ACCESSIBILITY_FEED_" + (position - 1)));
                }
            }
        });
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an index into itemViewClasses, which getItemViewType fills before
        // RecyclerView asks for a holder of that type.
        Class itemType = itemViewClasses.get(viewType);
        try {
            // Every item class needs a public no-arg constructor; the template instance is only
            // used to read its layout id. The method returns null when the layout id is 0, the
            // inflated view is not a BaseFeedCell, or any step throws.
            Constructor<?> itemConstructor = itemType.getConstructor();
            AbstractFeedItem templateItem = (AbstractFeedItem) itemConstructor.newInstance();
            int layoutId = templateItem.getViewHolderLayoutId();

            if (layoutId != 0) {
                // This feedItemContainer is the generic outer container for every item in the feed.
                // The purpose of this container is to display the person bar on the left side of the item.
                // The cell inflated for the itemType is added to this generic container below.
                View feedItemContainer = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_feed_item, parent, false);
                FrameLayout feedItemContentContainer = (FrameLayout) feedItemContainer.findViewById(R.id.wp_feed_item_content);

                View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, feedItemContentContainer, false);
                BaseFeedCell item = itemView instanceof BaseFeedCell ? (BaseFeedCell) itemView : null;

                // Explore-more cells get a full margin on top and none below; all other cells get
                // a quarter margin on top and a half margin below.
                if (itemView instanceof ExploreMoreGroupFeedCell) {
                    feedItemContentContainer.setPadding(
                            0,
                            itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin),
                            0,
                            0);
                } else {
                    feedItemContentContainer.setPadding(
                            0,
                            itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_quarter),
                            0,
                            itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half));
                }

                if (item != null) {
                    feedItemContentContainer.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    FeedViewHolder viewHolder = new FeedViewHolder(feedItemContainer, item, cellListener, postResponseListener, feedViewRef);
                    // The back-reference lets the cell reach the bound person, both listeners and
                    // the FeedView.
                    item.setContainerViewHolder(viewHolder);
                    return viewHolder;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        Class itemType = getItemAt(position).getClass();
        int viewType;

        // Classes are numbered in the order first asked about: if positions 0 to 3 are asked in
        // order after resetItems, the spacers get 0 and the loading item 1.
        viewType = itemViewClasses.indexOf(itemType);

        if (viewType < 0) {
            itemViewClasses.add(itemType);
            viewType = itemViewClasses.size() - 1;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeedCell((FeedViewHolder) holder, position);
    }

    public int indexOfItem(AbstractFeedItem item) {
        if (feedItems != null) {
            return feedItems.indexOf(item);
        }

        return -1;
    }

    public AbstractFeedItem getItemAt(int index) {
        // Returns null for any out-of-range index, which findPersonAt and isSideBarVisibleAt
        // depend on.
        if (index >= 0 && index < feedItems.size()) {
            return feedItems.get(index);
        } else {
            return null;
        }
    }

    public void refreshItemAt(int index) {
        this.notifyItemChanged(index);
    }

    public void updateSpacerHeights(int topHeight, int footerHeight) {
        // The two spacers together add up to topHeight: topHeight 300 and footerHeight 80 give the
        // top spacer 220 and the bottom spacer 80.
        this.topSpacer.setHeight(topHeight - footerHeight);

        this.bottomSpacer.setHeight(footerHeight);
        this.refreshItemAt(feedItems.indexOf(topSpacer));
        this.refreshItemAt(feedItems.indexOf(bottomSpacer));
    }

    // Sets the footer spacer to the given height and refreshes it when the height changed.
    public void updateFooterHeight(int footerHeight, RecyclerView recyclerView) {
        // Negative heights are clamped to zero
        if (footerHeight < 0) {
            footerHeight = 0;
        }

        int footerIndex = feedItems.indexOf(footerSpacer);
        // Stays -1 when the footer holder is not found in the RecyclerView, and then only the
        // stored height is compared.
        int feedHeight = -1;

        if (footerIndex != -1) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(footerIndex);

            if (viewHolder != null && viewHolder.itemView != null) {
                ViewGroup.LayoutParams feedLayoutParams = viewHolder.itemView.getLayoutParams();
                feedHeight = feedLayoutParams.height;
            }
        }

        // Update when the stored height differs, or when the laid out height is known and differs
        if (footerHeight != footerSpacer.getHeight() || (feedHeight != -1 && footerHeight != feedHeight)) {
            footerSpacer.setHeight(footerHeight);

            if (footerIndex != -1) {
                this.refreshItemAt(footerIndex);
            }
        }
    }

    public void setSubjects(Context context, List<Subject> subjects, IPEPerson fallbackPerson) {
        this.fallbackPerson = fallbackPerson;

        feedItems.clear();

        feedItems.add(topSpacer);
        feedItems.add(bottomSpacer);

        for (Subject subject : subjects) {
            // fallbackPerson.getIdentifier is called for each subject, so fallbackPerson must not
            // be null whenever subjects is not empty.
            boolean isProxy = fallbackPerson.getIdentifier().equals(subject.getPersonIdentifier()) ? false : true;
            IPEPerson subjectPerson = subject.getPerson(userContext);
            // Headers are added when there is more than one subject or accessibility is on; a
            // single subject otherwise gets no header and so no side bars. The header's count is
            // the subject's item count at this moment.
            if ((subjects.size() > 1 || AccessibilityUtil.isAccessibilityEnabled(context)) && subjectPerson != null) {
                PersonFeedItem feedItem = new PersonFeedItem(subjectPerson, subject.getFeedItems().size());

                feedItems.add(feedItem);
            }
            // A subject whose item list is null or empty gets a zero-state item in place of its
            // items.
            if (subject.getFeedItems() != null && subject.getFeedItems().size() > 0) {
                feedItems.addAll(subject.getFeedItems());
            } else {
                feedItems.add(new ZeroStateFeedItem(subject.getZeroStateInfo()));
            }
        }

        // Only the first subject's trailing item is used, placed after all groups.
        if (subjects.size() > 0 && subjects.get(0).getTrailingItem() != null) {
            feedItems.add(subjects.get(0).getTrailingItem());
        }

        // Add the linked accounts item when one is available
        if (context != null) {
            // The linked accounts item comes after the trailing item and before the footer spacer.
            LinkedAccountsFeedItem linkedAccountsFeedItem = LinkedAccountsFeedItem.Companion.create(context, subjects);

            if (linkedAccountsFeedItem != null) {
                feedItems.add(linkedAccountsFeedItem);
            }
        }

        feedItems.add(footerSpacer);

        refresh();
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setCellListener(FeedActionListener listener) {
        cellListener = listener;
    }

    public void setPostResponseListener(FastPassFeedItem.IFeedCellPostResponseListener listener) {
        this.postResponseListener = listener;
    }

    /**
     * Replaces all content with one error item between the spacers, leaving no headers or side
     * bars.
     */
    void showFeatureError(String localizedErrorMessage) {
        feedItems.clear();
        feedItems.add(topSpacer);
        feedItems.add(bottomSpacer);
        feedItems.add(new ErrorFeedItem(ErrorFeedItem.ErrorType.featureFailure, localizedErrorMessage));
        feedItems.add(footerSpacer);
        refresh();
    }
}
