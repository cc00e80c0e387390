/*
 * Fetches every person's menu in one JSON request and splits the answer into two LiveData maps
 * keyed by person identifier: menu groups and quick links. It also keeps a title map and a growing
 * set of application keys. The first getter call stores the application context, registers the
 * reload-broadcast receiver and starts the load; later calls load again only when forced. On
 * success the menus go to HomePageComponentAPI.setStaticMenus before the LiveData values are
 * posted. On failure the status becomes FAILURE and an empty quick-link map is posted, while the
 * menus value is left as it was.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The home page's menus and quick links for each person of the user, keyed by the person's identifier,
 * loaded from the organization's server ({@code <organization url>_2019/homepage/menus}). The menus also
 * become the component's static menus, which the deep links check their access against.
 */
public class MenusLiveModel extends LiveModel {
    /**
     * Broadcasting this action reloads all menus with the latest user context given to a getter.
     */
    public static final String ACTION_RELOAD_HOME_PAGE_MENU
            = "com.brivitra.patientengagement.homepage.broadcast.MenusLiveModel#ACTION_RELOAD_HOME_PAGE_MENU";

    private final MutableLiveData<Map<String, MenuGroup[]>> menus = new MutableLiveData<>();
    private final MutableLiveData<Map<String, List<FeatureMenuItem>>> quickLinkMenus = new MutableLiveData<>();
    /**
     * Updated in place across loads and keyed by person id; a later load overwrites a person's
     * title.
     */
    private final Map<String, String> menuTitles = new HashMap<>();
    /**
     * Insertion-ordered without duplicates. Keys from earlier loads remain, and getApplicationKeys
     * returns a copy in first-seen order.
     */
    private final Set<String> applicationKeys = new LinkedHashSet<>();
    @Nullable
    private UserContext userContext;
    @Nullable
    private Context appContext;
    /**
     * Set when a request starts, not when it ends, so a second getter call while a request is
     * running does not start another one.
     */
    private boolean loaded;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userContext != null) {
                load(context, userContext);
            }
        }
    };

    /**
     * Returns the same LiveData on every call; its value arrives asynchronously once the request
     * completes.
     */
    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, UserContext userContext) {
        loadOnce(context, userContext, false);
        return menus;
    }

    public LiveData<Map<String, List<FeatureMenuItem>>> getQuickLinkMenus(Context context, UserContext userContext) {
        return getQuickLinkMenus(context, userContext, false);
    }

    /**
     * @param forceReload true to load the menus again even when they have loaded
     */
    public LiveData<Map<String, List<FeatureMenuItem>>> getQuickLinkMenus(Context context, UserContext userContext, boolean forceReload) {
        loadOnce(context, userContext, forceReload);
        return quickLinkMenus;
    }

    /** @return the title of each person's menu */
    public Map<String, String> getMenuTitles() {
        return menuTitles;
    }

    /** @return the keys of the app features the loaded menus open */
    public List<String> getApplicationKeys() {
        return new ArrayList<>(applicationKeys);
    }

    /**
     * Loads the menus again when the person has none yet.
     */
    public void setSelectedPerson(@Nullable IPEPerson person) {
        Map<String, MenuGroup[]> loadedMenus = menus.getValue();
        // Reloads only after a first load was started. Example: if the menus hold persons A and B,
        // selecting C reloads the menus of everyone, while selecting A does nothing.
        if (person != null && loaded && appContext != null && userContext != null
                && (loadedMenus == null || !loadedMenus.containsKey(person.getIdentifier()))) {
            load(appContext, userContext);
        }
    }

    private void loadOnce(Context context, UserContext userContext, boolean forceReload) {
        // The receiver is registered only on the first call, with the application context, so the
        // model does not hold the caller's shorter-lived context.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            BroadcastManager.registerReceiver(appContext, reloadReceiver, new IntentFilter(ACTION_RELOAD_HOME_PAGE_MENU));
        }
        // The latest user context replaces the earlier one even when no load follows.
        this.userContext = userContext;
        if (!loaded || forceReload) {
            load(context, userContext);
        }
    }

    private void load(Context context, UserContext userContext) {
        loaded = true;
        setLoadingStatus(LoadingStatus.LOADING);
        IPEOrganization organization = userContext.getOrganization();
        WebService<MenusResponse> service = new WebService<>(true);
        // The organization's URL is joined to the path with no separator added.
        service.setUrl((organization == null ? "" : organization.getUrl()) + "_2019/homepage/menus");
        service.setUser(userContext.getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, MenusResponse.class));
        // The menus value is set only by onMenusLoaded; errors go to onMenusFailed.
        service.setOnCompleteListener(this::onMenusLoaded)
                .setOnErrorListener(error -> onMenusFailed())
                .run();
    }

    private void onMenusLoaded(@Nullable MenusResponse response) {
        // A missing body or a missing Menus list counts as a failure.
        if (response == null || response.menus == null) {
            onMenusFailed();
            return;
        }
        Map<String, MenuGroup[]> personMenus = new HashMap<>();
        Map<String, List<FeatureMenuItem>> personQuickLinks = new HashMap<>();
        for (PersonMenu menu : response.menus) {
            // A person without groups or quick links gets an empty array or list, so consumers can
            // iterate without null checks. A repeated PersonId overwrites the earlier entry.
            MenuGroup[] groups = menu.groups == null ? new MenuGroup[0] : menu.groups;
            personMenus.put(menu.personId, groups);
            personQuickLinks.put(menu.personId, menu.quickLinks == null ? new ArrayList<>() : menu.quickLinks);
            menuTitles.put(menu.personId, menu.title);
            for (MenuGroup group : groups) {
                for (FeatureMenuItem item : group.getMenuItems()) {
                    if (item.getApplicationKey() != null) {
                        applicationKeys.add(item.getApplicationKey());
                    }
                }
            }
        }
        // The static menus are replaced before the LiveData values are posted.
        HomePageComponentAPI.setStaticMenus(personMenus);
        setLoadingStatus(LoadingStatus.SUCCESS);
        // postValue lets the request finish off the main thread; observers receive the value on
        // the main thread.
        menus.postValue(personMenus);
        quickLinkMenus.postValue(personQuickLinks);
    }

    private void onMenusFailed() {
        setLoadingStatus(LoadingStatus.FAILURE);
        // The menus value is not touched here, so after a failed reload the previous menus stay
        // while the quick links become empty.
        quickLinkMenus.postValue(new HashMap<>());
    }

    @Override
    protected void onCleared() {
        // Unregisters only if a getter ever registered the receiver.
        if (appContext != null) {
            BroadcastManager.unregisterReceiver(appContext, reloadReceiver);
        }
    }

    /** The server's answer: each person's menu. */
    static class MenusResponse {
        /**
         * Gson maps these capitalised JSON names onto the fields.
         */
        @SerializedName("Menus")
        List<PersonMenu> menus;
    }

    static class PersonMenu {
        @SerializedName("PersonId")
        String personId;

        @SerializedName("Title")
        String title;

        @SerializedName("Groups")
        MenuGroup[] groups;

        @SerializedName("QuickLinks")
        List<FeatureMenuItem> quickLinks;
    }
}
