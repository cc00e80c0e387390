package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsFeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed's data: one subject per person of the user context, loaded from the server, then
 * completed with the explore-more pager and the linked accounts. A feed-invalidated broadcast loads it
 * again.
 */
public class FeedLiveModel extends LiveModel {
    /**
     * Any broadcast with this action makes every live model reload its feed.
     */
    public static final String ACTION_HOME_PAGE_FEED_INVALIDATED = "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED";

    /**
     * Observes the subjects, and is told when one card leaves them.
     */
    public interface Listener extends Observer<Object> {
        /**
         * Called with the current subject list after a card has been removed from it in place.
         */
        void onItemChanged(Object subjects, Object changedItem);
    }

    private final SubjectsLiveData subjects = new SubjectsLiveData();
    private Context context;
    private UserContext userContext;
    private IPEPerson person;
    private List<IPEPerson> persons = new ArrayList<>();
    /**
     * Null until a load returns a response. A failed request keeps the previous value.
     */
    private List<PEOrganizationInfo> failedOrganizations;
    private boolean errorBannerDismissed;
    private boolean featureLoading;
    private boolean needsRefresh;
    private boolean loadStarted;

    private final BroadcastReceiver invalidatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set before loading, so needsRefresh stays true until a load succeeds.
            // Without a user context yet, only the flag is set.
            needsRefresh = true;
            if (userContext != null) {
                loadFeed(context, userContext);
            }
        }
    };

    public LiveData<List<Subject>> getSubjects(Context context, UserContext userContext) {
        // The first call registers the receiver. Every call keeps the user context for later
        // reloads.
        remember(context, userContext);
        return subjects;
    }

    /**
     * Selects the person the page shows; the feed is loaded again for a new person or person list.
     */
    public void setSelectedPerson(IPEPerson person, List<IPEPerson> persons) {
        // The person is compared by identity and the list by equals, against the values held
        // before they are overwritten below.
        boolean changed = person != this.person || !persons.equals(this.persons);
        this.person = person;
        // A copy is kept, so later changes to the caller's list do not alter the next comparison.
        this.persons = new ArrayList<>(persons);
        // && binds tighter than ||. The feed reloads when a load has run and the selection
        // changed, or when none has run and a user context is known. Before getSubjects or
        // loadFeed, userContext is null and nothing loads.
        if (changed && loadStarted || !loadStarted && userContext != null) {
            loadFeed(context, userContext);
        }
    }

    public IPEPerson getPerson() {
        return person;
    }

    public void loadFeed(Context context, UserContext userContext) {
        remember(context, userContext);
        // Once this is set, setSelectedPerson reloads only on a change of selection.
        loadStarted = true;
        setLoadingStatus(LoadingStatus.LOADING);
        List<String> personIds = new ArrayList<>();
        // An empty person list means every person of the user context.
        for (IPEPerson p : persons.isEmpty() ? userContext.getPersonList() : persons) {
            personIds.add(p.getIdentifier());
        }
        FeedRequestManager.getInstance().getFeed(userContext, personIds)
                .setOnCompleteListener(response -> onFeedLoaded(userContext, response))
                .setOnErrorListener(error -> {
                    // An empty list is posted, so observers clear the old cards.
                    // failedOrganizations and needsRefresh are left as they were.
                    setLoadingStatus(LoadingStatus.FAILURE);
                    subjects.postValue(new ArrayList<>());
                })
                .run();
    }

    private void onFeedLoaded(UserContext userContext, FeedResponse response) {
        // A null response, or null subjects, counts as an empty feed.
        List<Subject> loaded = response == null || response.subjects == null ? new ArrayList<>() : response.subjects;
        failedOrganizations = response == null ? null : response.failedOrganizations;
        // needsRefresh is cleared only here, after a successful load.
        needsRefresh = false;
        setLoadingStatus(LoadingStatus.SUCCESS);
        // The list is posted at once, then posted again as the same object when explore-more or
        // the linked accounts arrive, so the later posts carry the additions.
        subjects.postValue(loaded);
        // Explore-more is fetched only when there is a subject, since it is attached to the first
        // one.
        if (!loaded.isEmpty()) {
            FeedRequestManager.getInstance().getExploreMore(userContext)
                    .setOnCompleteListener(exploreMore -> {
                        if (exploreMore != null && !exploreMore.getExploreMoreItems().isEmpty()) {
                            loaded.get(0).setTrailingItem(exploreMore);
                            subjects.postValue(loaded);
                        }
                    })
                    .run();
        }
        // The linked accounts load even when the feed is empty. Their callback posts the list
        // again.
        LinkedAccountsFeedItem.Companion.load(userContext, () -> subjects.postValue(loaded));
    }

    /**
     * Takes the card out of its subject and tells the listeners; with an action URI the server is told too,
     * and the feed is loaded again when that fails.
     */
    public void dismissItem(FeedItem item, String actionUri) {
        // With nothing loaded, nothing is removed and the server is not told.
        List<Subject> current = subjects.getValue();
        if (current == null) {
            return;
        }
        for (Subject subject : current) {
            // List.remove takes out the first equal card in each subject.
            subject.getFeedItems().remove(item);
        }
        // Only Listener observers hear of this. No new value is posted, so plain observers see the
        // change at their next update.
        subjects.notifyItemChanged(current, item);
        if (actionUri != null && userContext != null) {
            // If the post fails, the whole feed loads again so the list matches the server.
            FeedRequestManager.getInstance().postAction(userContext, actionUri)
                    .setOnErrorListener(error -> loadFeed(context, userContext))
                    .run();
        }
    }

    /**
     * @return the linked organizations whose cards could not be loaded, or null
     */
    public List<PEOrganizationInfo> getFailedOrganizations() {
        return failedOrganizations;
    }

    public boolean isErrorBannerDismissed() {
        return errorBannerDismissed;
    }

    public void setErrorBannerDismissed(boolean errorBannerDismissed) {
        this.errorBannerDismissed = errorBannerDismissed;
    }

    /**
     * The feed shown while the person's features loaded may lack their cards, so it is loaded again once
     * they have.
     */
    public void setFeatureLoading(boolean featureLoading) {
        // Only a change from true to false reloads the feed; false to false does nothing.
        boolean finished = this.featureLoading && !featureLoading;
        this.featureLoading = featureLoading;
        if (finished && userContext != null) {
            loadFeed(context, userContext);
        }
    }

    public void onMenusFailed() {
        needsRefresh = true;
    }

    /**
     * @return true when the feed was invalidated, or the menus failed, since the last load
     */
    public boolean needsRefresh() {
        return needsRefresh;
    }

    private void remember(Context context, UserContext userContext) {
        // On the first call only, the application context is kept, so the model does not hold an
        // activity, and the receiver is registered once.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            BroadcastManager.registerReceiver(this.context, invalidatedReceiver, new IntentFilter(ACTION_HOME_PAGE_FEED_INVALIDATED));
        }
        this.userContext = userContext;
    }

    @Override
    protected void onCleared() {
        // context is set only when the receiver is registered, so it is unregistered only in that
        // case.
        if (context != null) {
            BroadcastManager.unregisterReceiver(context, invalidatedReceiver);
        }
    }

    /**
     * The subjects, with the observers that are also {@link Listener}s kept to tell them of single cards.
     */
    private static final class SubjectsLiveData extends MutableLiveData<List<Subject>> {
        private final List<Listener> listeners = new ArrayList<>();

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super List<Subject>> observer) {
            super.observe(owner, observer);
            // Only observers that are Listeners are kept for single-card notices.
            if (observer instanceof Listener) {
                listeners.add((Listener) observer);
            }
        }

        @Override
        public void removeObserver(@NonNull Observer<? super List<Subject>> observer) {
            super.removeObserver(observer);
            // Removing an observer that is not a Listener leaves the list unchanged.
            listeners.remove(observer);
        }

        void notifyItemChanged(List<Subject> current, FeedItem item) {
            // A copy is iterated, so a listener can remove itself during the call without a
            // ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onItemChanged(current, item);
            }
        }
    }
}
