/*
 * A scrolling feed view that shows each subject's feed items in a RecyclerView whose top rows can
 * be collapsed away; it reports how far they are collapsed and snaps to either edge when a user
 * scroll stops. bindFeed must run before anything that uses the live model or the listener: it
 * sets the offsets and listeners and observes the live model's subject list, whose changes come
 * back through onChanged into updateFeedItems. updateFeedItems fills the adapter only once
 * readyForDisplay is set. Positions 0 and 1 are leading rows, cells start at 2, and the last
 * position is a footer that is resized so a short feed can still reach the collapsed edge. Offer
 * responses, item actions and banner events go to the live model, the adapter or the
 * FeedViewListener. DefaultFeedViewListener turns menu and deep link requests into home page or
 * deep link launches.
 */
package com.brivitra.patientengagement.homepage.itemfeed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.FeedActionListener;
import com.brivitra.patientengagement.homepage.HomePageModule;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FastPassFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedView extends FrameLayout implements FeedLiveModel.Listener, H2GErrorBannerView.IH2GErrorBannerListener, FastPassFeedItem.IFeedCellPostResponseListener, FeedActionListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FeedAdapter adapter;
    private FeedLiveModel liveModel;
    private H2GErrorBannerView errorBanner;

    /**
     * Set on every ordinary scroll event: UP when dy is positive, otherwise DOWN (a dy of zero
     * counts as DOWN). scrollToCollapseEdge uses it to choose its threshold.
     */
    private ScrollDirection scrollDirection;
    /**
     * Set by scrollToTop and scrollToTopSmooth, and cleared when the user starts dragging. While
     * it is set, an idle scroll state does not snap, so a programmatic scroll is not undone when
     * it settles.
     */
    private boolean autoScrolling;
    private FeedViewListener listener;
    /**
     * The expanded offset minus the collapsed offset is the scroll distance between fully expanded
     * (collapse value 0) and fully collapsed (value 1).
     */
    private int fullyCollapsedOffset;
    private int fullyExpandedOffset;
    /**
     * Holds an expanded offset that arrives before readyForDisplay is set. setReadyForDisplay
     * applies it only when it is greater than zero.
     */
    private int pendingExpandedOffset;
    private UserContext userContext;
    /**
     * Gates whether updateFeedItems pushes subjects into the adapter and whether
     * setFullyExpandedOffset applies a new offset straight away.
     */
    private boolean readyForDisplay;
    // Set when an item action is requested; the next scroll event collapses the feed to the top instead
    private boolean actionPending = false;

    /**
     * Each constructor only builds the view tree through initViews; the feed has no data, offsets
     * or listener until bindFeed is called.
     */
    public FeedView(Context context) {
        super(context);
        initViews();
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Replaces the feed content with an error card titled with the patient's nickname, then clears
     * the live model's feature loading flag. liveModel must already be bound.
     */
    private void showProxyFeatureError(IPEPerson patient) {
        adapter.showFeatureError(getResources().getString(R.string.wp_home_remote_proxies_feature_error_card_title, patient.getNickname()));
        liveModel.setFeatureLoading(false);
    }

    /**
     * Acts only when the feed is partly collapsed (value below 1). Scrolling UP commits to
     * collapsing once more than 20% is collapsed, while scrolling DOWN needs more than 80%;
     * otherwise it returns to expanded. For example, a value of 0.5 moving UP goes to position 1,
     * and the same value moving DOWN goes to position 0.
     */
    private void scrollToCollapseEdge(boolean smooth) {
        float value = getCalculatedCollapseValue();
        if (value < 1.0f) {
            if ((scrollDirection == ScrollDirection.UP && value > 0.2f)
                    || (scrollDirection == ScrollDirection.DOWN && value > 0.8f)) {
                if (smooth) {
                    // Snaps the target row to the top of the viewport. Doubling the milliseconds
                    // per pixel makes this snap run at half the default speed.
                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return super.calculateSpeedPerPixel(displayMetrics) * 2;
                        }
                    };
                    // With position 1 at the top, position 0 is scrolled off, which is the fully
                    // collapsed state.
                    smoothScroller.setTargetPosition(1);
                    layoutManager.startSmoothScroll(smoothScroller);
                } else {
                    layoutManager.scrollToPosition(1);
                }
            } else if (smooth) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override
                    protected int getVerticalSnapPreference() {
                        return LinearSmoothScroller.SNAP_TO_START;
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return super.calculateSpeedPerPixel(displayMetrics) * 2;
                    }
                };
                smoothScroller.setTargetPosition(0);
                layoutManager.startSmoothScroll(smoothScroller);
            } else {
                layoutManager.scrollToPosition(0);
            }
        }
    }

    /**
     * Gives the footer enough height that the cells can be scrolled up to the collapsed edge when
     * they alone don't fill the view; in every other case the footer height is 0. For example, a
     * parent height of 2000, a collapsed offset of 300 and cells totalling 900 give a footer of
     * 800.
     */
    private void updateBottomSpacing() {
        int parentHeight = getMeasuredHeight();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        int cellHeight = 0;
        // Only while a leading row is still on screen and the last visible row reaches the final
        // cell or the footer, so that all cells are laid out and can be measured.
        if (firstVisible == 0 || firstVisible == 1) {
            if (lastVisible >= adapter.getItemCount() - 2) {
                // Skips the two leading rows and the footer at the last position. A position with
                // no laid-out holder or no cell adds nothing.
                for (int i = 2; i < adapter.getItemCount() - 1; i++) {
                    RecyclerView.ViewHolder view = recyclerView.findViewHolderForAdapterPosition(i);
                    if (view != null && view instanceof FeedViewHolder) {
                        FeedViewHolder holder = (FeedViewHolder) view;
                        if (holder.getCell() != null) {
                            cellHeight += holder.getCell().getMeasuredHeight();
                        }
                    }
                }
                cellHeight = parentHeight - fullyCollapsedOffset - cellHeight;
            }
        }
        adapter.updateFooterHeight(cellHeight, recyclerView);
    }

    private void initViews() {
        FrameLayout parent;
        // Inflated with no parent, so the layout root's own params are dropped; explicit
        // MATCH_PARENT params are supplied when it is added.
        parent = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_feed, null);
        addView(parent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorBanner = parent.findViewById(R.id.wp_hmp_h2g_banner);
        errorBanner.setTag("ACCESSIBILITY_H2G_ERROR_BANNER");
        errorBanner.setBannerText(getResources().getString(R.string.wp_home_feed_h2g_toast_error));
        errorBanner.setListener(this);
        // The banner starts hidden and is shown only by updateFeedItems or updateErrorBanner.
        setH2GErrorBannerVisibility(false);
        recyclerView = parent.findViewById(R.id.wp_home_recycler_view);

        // The view serves as the adapter's feed, cell and post-response listener in one.
        adapter = new FeedAdapter(this, this, this);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case 0 /*SCROLL_STATE_IDLE*/:
                        // Snap to the nearest edge once a user scroll settles, but not after an automatic scroll
                        if (!autoScrolling) {
                            // Snaps to the nearest edge only after a user scroll, using the
                            // direction from the last onScrolled.
                            scrollToCollapseEdge(true);
                        }

                        break;
                    case 1: //SCROLL_STATE_DRAGGING:
                        // A user drag takes over from any automatic scroll, so the next idle state
                        // snaps again.
                        autoScrolling = false;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first scroll event after onItemActionRequested returns the feed to position
                // 0 if it is not fully collapsed. That event skips the direction update, footer
                // sizing and collapse notification.
                if (actionPending) {
                    collapseToTop();
                    actionPending = false;
                } else {
                    super.onScrolled(recyclerView, dx, dy);

                    scrollDirection = dy > 0 ? ScrollDirection.UP : ScrollDirection.DOWN;

                    // Defers footer sizing out of the scroll callback, where RecyclerView does not
                    // allow adapter changes, to a later main-thread message.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateBottomSpacing();
                        }
                    });

                    notifyCollapseChanged();
                }
            }
        });
    }

    /**
     * Clears the feed with the same flag as the live model LOADING path, and marks features as
     * loading.
     */
    private void setLoadingState() {
        adapter.resetItems(true);
        liveModel.setFeatureLoading(true);
    }

    /**
     * Returns 0 for fully expanded and 1 for fully collapsed. When position 0 is visible, it
     * divides the scroll offset by the offset delta and clamps the result to 0..1. Any other first
     * visible position, including none, counts as fully collapsed. For example, expanded 600 and
     * collapsed 200 give a delta of 400, so an offset of 100 gives 0.25. A zero delta gives 0.
     */
    private float getCalculatedCollapseValue() {
        float ret = 1.0f;
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == 0) {
            float value = 0.0f;
            if (getOffsetDelta() != 0)
                value = (float) recyclerView.computeVerticalScrollOffset() / (float) getOffsetDelta();

            if (value < 0) {
                ret = 0.0f;
            } else if (value > 1) {
                ret = 1.0f;
            } else {
                ret = value;
            }
        }
        return ret;
    }

    private int getOffsetDelta() {
        return fullyExpandedOffset - fullyCollapsedOffset;
    }

    /**
     * Each call swaps in a new accessibility delegate. While the banner is visible, the screen
     * reader visits it after the view tagged ACCESSIBILITY_QUICKLINK_LAST_ITEM, searched for from
     * the top of the window. While it is hidden, that ordering is cleared.
     */
    private void setH2GErrorBannerVisibility(boolean isVisible) {
        if (isVisible) {
            errorBanner.setVisibility(VISIBLE);
            ViewCompat.setAccessibilityDelegate(errorBanner, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(findRootView(errorBanner).findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM"));
                }
            });
        } else {
            errorBanner.setVisibility(GONE);
            ViewCompat.setAccessibilityDelegate(errorBanner, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(null);
                }
            });
        }
    }

    /**
     * Follows getRootView until it returns the same view or null, and returns the last view
     * reached.
     */
    private View findRootView(View child) {
        if (child.getRootView() != null && child.getRootView() != child) {
            return findRootView(child.getRootView());
        } else {
            return child;
        }
    }

    /**
     * Walks up through ViewGroup parents to the first FrameLayout with id wp_top_level. A parent
     * with that id that is not a FrameLayout is passed over, and null comes back when the chain
     * ends first.
     */
    private static FrameLayout findTopLevelFrame(ViewGroup child) {
        if (child != null && child.getParent() != null && child.getParent() instanceof ViewGroup) {
            if (((ViewGroup) child.getParent()).getId() == R.id.wp_top_level && child.getParent() instanceof FrameLayout) {
                return (FrameLayout) child.getParent();
            } else {
                return findTopLevelFrame((ViewGroup) child.getParent());
            }
        }
        return null;
    }

    private void handleOfferResponse(FastPassFeedItem item, RespondToOfferResponse response) {
        // Ignores responses for an item that has already left the adapter.
        if (adapter.indexOfItem(item) == -1) {
            return;
        }

        if (response.getStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS) {
            // A successful decline dismisses the offer with no action string.
            if (response.getRequestType() == FastPassFeedItem.RequestType.DECLINE) {
                liveModel.dismissItem(item, null);
            } else if (response.getRequestType() == FastPassFeedItem.RequestType.ACCEPT) {
                item.setHidden(false);
                // Looks the index up again, because the item may no longer be at its earlier
                // position.
                int position = adapter.indexOfItem(item);
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }

                // If there's an existing appointment, dismiss it from the feed as well
                if (response.getStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && !StringUtils.isNullOrEmpty(item.getExistingAppointmentCsn())) {
                    // After an accepted offer, the upcoming visit whose CSN matches the offer's
                    // existing appointment CSN is dismissed too. The search stops at the first
                    // match.
                    FeedItem existingAppt = null;

                    // Search in the Subject's feed items
                    LiveData<List<Subject>> subjectsToFilter = liveModel.getSubjects(getContext(), userContext);
                    // The value is null while the subject list has not been loaded, and the search
                    // is skipped.
                    if (subjectsToFilter.getValue() != null) {
                        for (Subject subject : subjectsToFilter.getValue()) {
                            for (FeedItem feedItem : subject.getFeedItems()) {
                                if (feedItem instanceof UpcomingVisitFeedItem) {
                                    UpcomingVisitFeedItem existingApptCandidate = (UpcomingVisitFeedItem) feedItem;
                                    // Match the appointment by its CSN
                                    if (existingApptCandidate.getCsn() != null && existingApptCandidate.getCsn().equals(item.getExistingAppointmentCsn())) {
                                        existingAppt = feedItem;
                                        // Ends the scan of this subject; the check below then ends
                                        // the scan of all subjects.
                                        break;
                                    }
                                }
                            }
                            if (existingAppt != null) {
                                break;
                            }
                        }
                    }

                    if (existingAppt != null) {
                        liveModel.dismissItem(existingAppt, null);
                    }
                }
            }
        } else {
            // The request did not succeed: show the offer again while it is active, otherwise go back home
            if (item.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                item.setHidden(false);
                int position = adapter.indexOfItem(item);
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            } else {
                Context context = getContext();
                // With the default listener, a HomeMenuItem launches the home page; the null
                // person is never read on that path.
                onMenuItemSelected(context, null, new FeedActionButtonsControl.HomeMenuItem());
            }
        }

        // A server message wins. With no message, the generic error toast appears only for
        // statuses that are neither SUCCESS nor FAILURE, so a FAILURE without a message shows no
        // toast.
        if (!StringUtils.isNullOrEmpty(response.getMessage())) {
            ToastUtil.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
        } else if (response.getStatus() != RespondToOfferResponse.ResponseStatus.FAILURE && response.getStatus() != RespondToOfferResponse.ResponseStatus.SUCCESS) {
            ToastUtil.makeTextFromResource(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only when the adapter reports that it removed the item, and TalkBack is on, does the feed
     * scroll to the top and hand focus back through the listener, which must be bound.
     */
    public void announceItemUpdate(List<Subject> subjects, FeedItem item) {
        if (adapter.removeItem(subjects, item)) {
            if (AccessibilityUtil.isTalkBackEnabled(getContext())) {
                scrollToTop();
                listener.sendAccessibilityFocus(this);
            }
        }
    }

    public void updateErrorBanner(boolean isPatientChange) {
        // The banner shows only for a patient change with at least one failed organization and no
        // earlier dismissal; passing false always hides it.
        boolean setError = isPatientChange && liveModel.getFailedOrganizations() != null && !liveModel.getFailedOrganizations().isEmpty() && !liveModel.isErrorBannerDismissed();
        setH2GErrorBannerVisibility(setError);
    }

    /**
     * Targets position 1, the collapsed edge, and only when the feed is not already fully
     * collapsed.
     */
    public void scrollToTopSmooth() {
        if (getCalculatedCollapseValue() < 1F) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            // Without the tall footer there may not be enough content below for position 1 to
            // reach the top of the viewport.
            smoothScroller.setTargetPosition(1);

            //Set auto-scrollflag
            autoScrolling = true;
            //Size the recyclerview such that the top item will scroll to the top (e.g. collapse the top of the Feed View)
            adapter.updateFooterHeight((int) (UiUtil.convertDpToPixels(getContext(), 3000F)), recyclerView);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Always starts a scroll to position 0 (fully expanded). autoScrolling keeps the idle snap
     * from moving it once it stops.
     */
    public void scrollToTop() {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(0);

        //Set auto-scrollflag
        autoScrolling = true;
        layoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Skipped when the collapse value is already 1, which includes any time position 0 is off
     * screen.
     */
    public void collapseToTop() {
        if (getCalculatedCollapseValue() < 1F) {
            scrollToTop();
        }
    }

    public void resetAdapter() {
        if (adapter != null)
            adapter.refresh();
    }

    /**
     * The window's insets changed the room the feed has, so the footer is sized again.
     */
    public void onWindowInsetsChanged() {
        // post moves the resize out of the insets callback into a later main-thread message.
        post(this::updateBottomSpacing);
    }

    @Override
    public void onErrorBannerDismissed() {
        setH2GErrorBannerVisibility(false);
        // Records the dismissal in the live model, which updateFeedItems and updateErrorBanner
        // check before they show the banner again.
        liveModel.setErrorBannerDismissed(true);
        if (AccessibilityUtil.isTalkBackEnabled(getContext())) {
            scrollToTop();
            listener.sendAccessibilityFocus(this);
        }
    }

    public void snapToNearestEdge() {
        //Collapse to the top if the feed is more than half hidden
        float value = getCalculatedCollapseValue();
        // A value in (0.5, 1) collapses and a value of 0.5 or less expands; at exactly 1 nothing
        // happens. For example, 0.7 collapses and 0.3 expands.
        if (value < 1F && value > 0.5) {
            scrollToTopSmooth();
        } else if (value <= 0.5) {
            scrollToTop();
        }
    }

    public void notifyCollapseChanged() {
        if (listener != null) {
            // Reports the clamped 0..1 collapse value, and does nothing before a listener is
            // bound.
            listener.onCollapseChanged(getCalculatedCollapseValue());
        }
    }

    public void refreshErrorBannerText() {
        if (errorBanner != null) {
            // Reapplies the current HomePageModule theme to the banner.
            errorBanner.applyTheme(HomePageModule.getTheme());
        }
    }

    @Override
    public void openDeepLink(Context context, IPEPerson ipePerson, String uri, String remoteOrgId) {
        // The request is dropped when no listener is bound.
        if (listener != null)
            listener.openDeepLink(context, ipePerson, uri, remoteOrgId);
    }

    public FeedLiveModel getLiveModel() {
        return liveModel;
    }

    public boolean getReadyForDisplay() {
        return readyForDisplay;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onErrorBannerClicked() {
        // The plural title is chosen by the number of failed organizations, so the live model must
        // have a non-null list. The dialog is shown only when the context is an AppCompatActivity;
        // otherwise nothing appears.
        String errorTitle = getResources().getQuantityString(R.plurals.wp_home_feed_h2g_error_title, liveModel.getFailedOrganizations().size());
        DialogFragment newFragment = ((IH2GOrgPopupComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class)).createDataSourceFragment(liveModel.getFailedOrganizations(), errorTitle, false);
        FragmentManager fragmentManager = null;
        if (getContext() instanceof AppCompatActivity) {
            fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }
        if (fragmentManager != null) {
            newFragment.show(fragmentManager, "h2g_error");
        }
    }

    @Override
    public void handlePostFailure(AbstractFeedItem itemRequested) {
        // Only FastPass items are handled; failures for any other item are ignored.
        if (itemRequested instanceof FastPassFeedItem) {
            ToastUtil.makeTextFromResource(getContext(), R.string.wp_home_feed_unspecified_error, Toast.LENGTH_LONG).show();

            // Find the item's cell, reset a FastPass cell and refresh the item's position
            int index = adapter.indexOfItem(itemRequested);
            // If the item's row is on screen, its first content child is reset when it is a
            // FastPass cell. The notify below then rebinds the row.
            View view = layoutManager.findViewByPosition(index);
            if (view != null) {
                ViewGroup contentFrame = view.findViewById(R.id.wp_feed_item_content);
                if (contentFrame.getChildCount() > 0) {
                    View feedCell = contentFrame.getChildAt(0);
                    if (feedCell instanceof FastPassFeedCell) {
                        ((FastPassFeedCell)feedCell).resetRequestState();
                    }
                }
            }

            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void handlePostResponse(Object response, AbstractFeedItem itemRequested) {
        // Both the item type and the response type must match; any other pair is ignored.
        if (itemRequested instanceof FastPassFeedItem && response instanceof RespondToOfferResponse) {
            handleOfferResponse((FastPassFeedItem) itemRequested, (RespondToOfferResponse) response);
        }
    }

    @Override
    public void onChanged(Object subjectListToFormat) {
        // Observer callback registered in bindFeed. The cast relies on the live data holding a
        // list of subjects.
        updateFeedItems((List<Subject>) subjectListToFormat);
    }

    /**
     * Set the offset where the view is fully collapsed.
     */
    public void setFullyCollapsedOffset(int offset) {
        fullyCollapsedOffset = offset;
    }

    /**
     * Set the offset where the view is fully expanded.
     */
    public void setFullyExpandedOffset(int offset) {
        // Before display the value is only stored. After display, an offset equal to the current
        // one, or a missing adapter, changes nothing.
        if (!readyForDisplay) {
            // Remember the offset until the view is ready for display
            pendingExpandedOffset = offset;
        } else if (fullyExpandedOffset != offset && adapter != null) {
            // A larger offset counts as DOWN, so the snap below collapses only above 0.8. For
            // example, going from 400 to 600 is DOWN and a value of 0.5 returns to expanded.
            ScrollDirection newDirection = offset > fullyExpandedOffset ? ScrollDirection.DOWN : ScrollDirection.UP;

            fullyExpandedOffset = offset;
            adapter.updateSpacerHeights(fullyExpandedOffset, fullyCollapsedOffset);
            scrollDirection = newDirection;
            // Resnaps without animation so the list matches the new spacer heights at once.
            scrollToCollapseEdge(false);
        }
    }

    public void setReadyForDisplay(boolean isReadyForDisplay) {
        // Ignored until bindFeed has set the live model; a repeated value does nothing.
        if (readyForDisplay != isReadyForDisplay && liveModel != null) {
            readyForDisplay = isReadyForDisplay;

            if (pendingExpandedOffset > 0) {
                // readyForDisplay is already updated, so this call takes the apply path rather
                // than storing the offset again.
                setFullyExpandedOffset(pendingExpandedOffset);
            }

            LiveData<List<Subject>> subjectsToFormat = liveModel.getSubjects(getContext(), userContext);
            // Fills the feed now if subjects were loaded before the view became ready.
            if (subjectsToFormat != null && subjectsToFormat.getValue() != null && subjectsToFormat.getValue().size() > 0)
                updateFeedItems(subjectsToFormat.getValue());
        }
    }

    public void bindFeed(LifecycleOwner lifecycleOwner, UserContext person, int collapsedOffset, int expandedOffset, FeedLiveModel liveModel, FeedView.FeedViewListener listener) {

        fullyCollapsedOffset = collapsedOffset;
        fullyExpandedOffset = expandedOffset;
        // Spacer heights must be in place before any items are set, because collapse snapping and
        // footer sizing are measured against them.
        adapter.updateSpacerHeights(fullyExpandedOffset, fullyCollapsedOffset);

        userContext = person;
        this.listener = listener;

        adapter.setUserContext(userContext);
        adapter.setCellListener(this);
        adapter.setPostResponseListener(this);

        // Must be assigned before observing, because observation can call onChanged and then
        // updateFeedItems, which reads liveModel.
        this.liveModel = liveModel;
        LiveData<List<Subject>> subjectsToFormat = liveModel.getSubjects(getContext(), userContext);
        subjectsToFormat.observe(lifecycleOwner, this);

        // Covers data that is already loaded when the feed is bound.
        if (subjectsToFormat.getValue() != null && subjectsToFormat.getValue().size() > 0)
            updateFeedItems(subjectsToFormat.getValue());
    }

    @Override
    public void onMenuItemSelected(Context context, IPEPerson ipePerson, FeatureMenuItem menuItem) {
        if (listener != null)
            listener.onMenuItemSelected(context, ipePerson, menuItem);
    }

    @Override
    public void onItemChanged(Object subjectListToFormat, Object changedItem) {
        // Casts the live model's arguments and forwards them to announceItemUpdate.
        announceItemUpdate((List<Subject>) subjectListToFormat, (FeedItem) changedItem);
    }

    public void onItemActionRequested(FeedItem item, String action) {
        // Set before dismissing, so the next scroll event runs collapseToTop instead of ordinary
        // scroll handling.
        actionPending = true;
        liveModel.dismissItem(item, action);
    }

    public void updateFeedItems(List<Subject> subjects) {
        // The checks run in a fixed order: the live model loading, then the person's feature load
        // status (UNKNOWN when there is no person), and only then the real items.
        if (liveModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            // Clear feed
            adapter.resetItems(true);
        } else {
            IAuthenticationComponentAPI.FeatureLoadStatus loadStatus = (liveModel.getPerson() != null ? liveModel.getPerson().getFeatureLoadStatus() : IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN);
            if (loadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                setLoadingState();
            } else if (loadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                // Loading the person's features failed; show an error card
                showProxyFeatureError(liveModel.getPerson());
            } else {
                liveModel.setFeatureLoading(false);

                // Feature loading is cleared first, but items, the banner and the scroll wait
                // until the view is ready for display.
                if (!readyForDisplay) {
                    return;
                }

                // A null list leaves the adapter's current items in place.
                if (subjects != null) {
                    adapter.setSubjects(getContext(), subjects, liveModel.getPerson());
                }

                if (liveModel.getFailedOrganizations() != null && liveModel.getFailedOrganizations().size() > 0 && !liveModel.isErrorBannerDismissed()) {
                    setH2GErrorBannerVisibility(true);
                    // Moves the banner out of the feed into the top-level frame, keeping its
                    // layout params, so that it is laid out in that frame. Nothing moves when no
                    // such frame is found.
                    FrameLayout topLevel = findTopLevelFrame(this);
                    if (topLevel != null) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorBanner.getLayoutParams();
                        ((ViewGroup) errorBanner.getParent()).removeView(errorBanner);
                        topLevel.addView(errorBanner, params);
                    }
                    if (liveModel.getFailedOrganizations().size() > 0) {
                        ((PEOrganizationInfo) liveModel.getFailedOrganizations().get(0)).getOrganizationName();
                    }
                    // Restores the standard banner text each time the banner is shown.
                    errorBanner.setBannerText(getResources().getString(R.string.wp_home_feed_h2g_toast_error));
                } else {
                    setH2GErrorBannerVisibility(false);
                }
                //scroll to the top by default
                scrollToTop();
            }
        }
    }

    /**
     * UP is recorded for a positive dy in onScrolled and DOWN for any other dy.
     */
    private enum ScrollDirection {
        UP,
        DOWN
    }

    /**
     * Extends the feed actions with a request for accessibility focus and a collapse callback that
     * receives a value from 0 (expanded) to 1 (collapsed).
     */
    public interface FeedViewListener extends FeedActionListener {
        void sendAccessibilityFocus(FeedView feedView);

        void onCollapseChanged(float pctCollapsed);
    }

    /**
     * Fallback listener: it ignores collapse changes, focuses the feed view for accessibility, and
     * turns menu items into home page or deep link launches.
     */
    public static class DefaultFeedViewListener implements FeedViewListener {
        private void openHomePage(Context context) {
            // Does nothing when no home page component is registered.
            IHomePageComponentAPI homepage = (IHomePageComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homepage != null)
                homepage.launchHomePage(context);
        }

        @Override
        public void onCollapseChanged(float pctCollapsed) {

        }

        @Override
        public void sendAccessibilityFocus(FeedView feedView) {
            feedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        @Override
        public void onMenuItemSelected(Context context, IPEPerson ipePerson, FeatureMenuItem menuItem) {
            // The home item opens the home page; any other item opens its launch URI with no
            // remote organization.
            if (menuItem instanceof FeedActionButtonsControl.HomeMenuItem) {
                openHomePage(context);
            } else {
                openDeepLink(context, ipePerson, menuItem.getLaunchUri(), null);
            }
        }

        /**
         * Launches the deep link with the values captured when the warning dialog was built.
         */
        private static void openDeepLinkFromDialog(final IDeepLinkComponentAPI deepLinkAPI, final Context context, final String deeplink, final Map<DeepLinkParam, String> deeplinkParams, final Set<DeepLinkOption> deepLinkOptions, DialogInterface dialog, int which) {
            deepLinkAPI.launchDeepLink(context, deeplink, deeplinkParams, deepLinkOptions);
        }

        @Override
        public void openDeepLink(final Context context, IPEPerson ipePerson, final String deeplink, String remoteOrgId) {
            final IDeepLinkComponentAPI deepLinkAPI = (IDeepLinkComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // Returns quietly when there is no person or no deep link component.
            if (ipePerson == null || deepLinkAPI == null) {
                return;
            }
            Map<DeepLinkParam, String> deeplinkParams = new HashMap<>();
            // The person's identifier is always sent, the remote organization only when it is
            // non-empty, and the person context switch option is always requested.
            deeplinkParams.put(DeepLinkParam.WprId, ipePerson.getIdentifier());

            if (!StringUtils.isNullOrEmpty(remoteOrgId)) {
                deeplinkParams.put(DeepLinkParam.RemoteOrgId, remoteOrgId);
            }

            final Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
            deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);

            // The app review link first shows a warning; the link is launched only when the user
            // presses OK.
            if (StringUtils.areEqual(deeplink, DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.getFeatureString(), true)) {
                IApplicationComponentAPI application = (IApplicationComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                // Without the application component the app name can't be read, so nothing is
                // shown or launched.
                if (application == null) {
                    return;
                }

                // Joins three localized paragraphs with blank lines; the first names the store and
                // the second names the app.
                String messageBuilder = context.getResources().getString(R.string.wp_app_review_warning_message_p1, context.getResources().getString(R.string.wp_app_review_android_store_name))
                        + "\n\n"
                        + context.getResources().getString(R.string.wp_app_review_warning_message_p2, application.getAppName(context))
                        + "\n\n"
                        + context.getResources().getString(R.string.wp_app_review_warning_message_p3);

                AlertUtil.AlertDialogFragment fragment = AlertUtil.makeAlert(context, null, context.getResources().getString(R.string.wp_core_generic_warning), messageBuilder, false);
                fragment.setOkButtonListener(context, (dialog, which) -> openDeepLinkFromDialog(deepLinkAPI, context, deeplink, deeplinkParams, deepLinkOptions, dialog, which));

                // This path requires the context to be an AppCompatActivity.
                fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), null);
            } else {
                deepLinkAPI.launchDeepLink(context, deeplink, deeplinkParams, deepLinkOptions);
            }
        }
    }
}
