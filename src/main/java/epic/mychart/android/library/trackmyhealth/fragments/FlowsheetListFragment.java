/*
 * Shows the patient's flowsheets as a list split into active and completed sections. When the only
 * entry is one active flowsheet, it instead hands that flowsheet straight to the host through
 * FlowsheetListener. onViewCreated starts the load. When the health links feature is on and no
 * external account is cached, display waits for one or two asynchronous account loads. Their
 * listeners call updateAccountState, which proceeds once both accountLinked and readyToShow are
 * true. That method may launch Health Connect onboarding, show a disconnect dialog or just reveal
 * the content. Results from HealthLinks and onboarding come back through onActivityResult, and all
 * these paths share the flags singleFlowsheet, reloadOnReturn, accountLinked and readyToShow.
 */
package epic.mychart.android.library.trackmyhealth.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.dialogs.DialogFactory;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity;
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountListener;
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer;
import epic.mychart.android.library.fragments.BaseHealthFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkRequest;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetLoader;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetReadingsRefresher;
import epic.mychart.android.library.trackmyhealth.listeners.FlowsheetLoadListener;
import epic.mychart.android.library.trackmyhealth.ui.adapters.FlowsheetListAdapter;
import epic.mychart.android.library.trackmyhealth.ui.sectionheaders.FlowsheetSectionHeader;
import epic.mychart.android.library.utilities.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The single-flowsheet shortcut needs a host activity that implements FlowsheetListener; without
 * one, every successful load shows the list.
 */
public class FlowsheetListFragment extends BaseHealthFragment
{

    //region Members

    private final List<Flowsheet> activeFlowsheets = new ArrayList<>();

    /**
     * Both lists are cleared and refilled on each successful load and feed buildAdapter. When
     * singleFlowsheet is true, activeFlowsheets holds exactly one entry, which each hand-off reads
     * with get(0).
     */
    private final List<Flowsheet> completedFlowsheets = new ArrayList<>();

    private View loadingView;

    private RecyclerView recyclerView;

    private TextView emptyView;

    /**
     * Null when the host is not a FlowsheetListener. singleFlowsheet is set only when this is
     * non-null, so every hand-off through it is guarded by that flag.
     */
    private FlowsheetListener flowsheetListener;

    /**
     * Stays hidden until setupManageButton runs during a refresh.
     */
    private CoreButton connectButton;

    /**
     * Tracks if this fragment is the result of loading a single flowsheet
     */
    private boolean singleFlowsheet;

    /**
     * Tracks if we should reload data after dialogs on this fragment resolve
     */
    private boolean reloadOnReturn;

    /**
     * The Health Data Manager to listen for potential future results during this fragment lifecycle
     */
    private HealthDataSyncScheduler healthDataManager;

    /**
     * Tracks if we've loaded data from the health account for reading links
     */
    private boolean accountLinked = false;
    /**
     * Should only be set to true, and the adapter initiated, when all tasks necessary for doing so are complete.
     * If accounts are available and not linked, shouldn't be set to true until account linking check is complete
     */
    private boolean readyToShow = true;

    /**
     * The source used to connect this fragment.
     * This may change after the View is created and during its lifecycle
     */
    private FlowsheetReadingExternalSource externalSource;

    /**
     * Receives the result of the main external-account load started in loadAccountData.
     */
    private final ExternalAccountListener accountConfigurationResultListener = new ExternalAccountListener()
    {
        @Override
        public void onFailure(CustomObjectError error)
        {
            // A failed account load is not reported to the user; the content is revealed as if
            // there were no account step.
            if (isSingleFlowsheet())
            {
                flowsheetListener.onFlowsheetLoaded(activeFlowsheets.get(0), reloadOnReturn);
            }
            else
            {
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaded()
        {
            // Marks the account as loaded; updateAccountState still waits if the Health Connect
            // load has not finished.
            accountLinked = true;
            updateAccountState();
        }
    };

    /**
     * Receives the result of the extra Health Connect account load. Success and failure both mark
     * the screen ready, so this load never blocks display.
     */
    private final ExternalAccountListener healthConnectAccountConfigurationResultListener = new ExternalAccountListener()
    {
        @Override
        public void onFailure(CustomObjectError error)
        {
            onLoaded();
        }

        @Override
        public void onLoaded()
        {
            // Whichever of the two loads finishes last triggers the real work. If this one
            // finishes first, updateAccountState returns at its accountLinked check, and the later
            // onLoaded call proceeds.
            readyToShow = true;
            updateAccountState();
        }
    };

    //endregion


    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only a host that implements the interface is kept.
        if (context instanceof FlowsheetListener)
        {
            flowsheetListener = (FlowsheetListener) context;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Without a context nothing below runs, so healthDataManager, the launcher and
        // externalSource stay unset.
        if (context == null) return;

        // The scheduler must exist before the launcher below is registered, because its
        // permissionResultCallback receives the Health Connect permission result.
        healthDataManager = new HealthDataSyncScheduler(context);
        //Register a call back to handle the result from Health Connect once Permissions have been granted.
        healthConnectLauncher = registerForActivityResult(androidx.health.connect.client.PermissionController.createRequestPermissionResultContract(), healthDataManager.permissionResultCallback);

        // This source can change later, to HEALTH_CONNECT once onboarding is accepted.
        externalSource = HealthConnectUtils.getExternalSource(context, healthDataManager);
        ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(externalSource);
        // A cached account for the source counts as already linked, which skips loadAccountData
        // after the flowsheets load.
        accountLinked = account != null;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.wp_tmh_flowsheet_list_fragment, container, false);
        loadingView = v.findViewById(R.id.wp_flowsheet_list_Loading);
        recyclerView = v.findViewById(R.id.wp_general_fragment_container);
        emptyView = v.findViewById(R.id.wp_flowsheet_list_empty);
        connectButton = v.findViewById(R.id.wp_manage_connections);
        // With no current theme, the layout's own background is kept.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null)
        {
            v.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return v;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // Loads all flowsheets and reports through one of the callbacks below.
        FlowsheetLoader.loadFlowsheets(
                new FlowsheetLoadListener()
                {
                    @Override public void onError(CustomObjectError cor)
                    {
                        // Hides the spinner and passes the error to the base fragment's failure
                        // handling.
                        loadingView.setVisibility(View.GONE);
                        onWebServiceTaskFailed(cor, true);
                    }

                    @Override public void onFlowsheetsLoaded(List<Flowsheet> flowsheets)
                    {
                        // Clearing first means a repeat load replaces the lists instead of
                        // appending duplicates.
                        activeFlowsheets.clear();
                        completedFlowsheets.clear();
                        for (Flowsheet flowsheet: flowsheets)
                        {
                            if (flowsheet.isActive())
                            {
                                activeFlowsheets.add(flowsheet);
                            }
                            else
                            {
                                completedFlowsheets.add(flowsheet);
                            }
                        }

                        //If there's just one flowsheet in Active and no completed list and a
                        //listener has been provided, we can skip displaying the list, and just
                        //load the single flowsheet
                        if (activeFlowsheets.size() == 1 && completedFlowsheets.isEmpty() && flowsheetListener != null)
                        {
                            // No adapter is built here because the list will not be shown.
                            singleFlowsheet = true;
                        }
                        else
                        {
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(buildAdapter());
                            singleFlowsheet = false;
                        }

                        // With health links on and no cached account, display is left to the
                        // account listeners instead of happening here.
                        if (BaseFeatureType.HEALTH_LINKS.isFeatureEnabled() && !accountLinked)
                        {
                            loadAccountData();
                        }
                        else
                        {
                            if (isSingleFlowsheet())
                            {
                                flowsheetListener.onFlowsheetLoaded(activeFlowsheets.get(0), reloadOnReturn);
                            }
                            else
                            {
                                loadingView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override public void onEmpty()
                    {
                        // The empty path loads no account data and never shows the manage
                        // connections button.
                        loadingView.setVisibility(View.GONE);
                        emptyView.setText(R.string.wp_flowsheet_list_empty);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * The dialog is offered only when the current source is linked; otherwise the view is
     * refreshed straight away.
     */
    private void showDisconnectDialog(Activity activity)
    {
        if (healthDataManager.isLinkedForSource(externalSource))
        {
            FlowsheetHelper.showDisconnectDialog(activity, externalSource, new DialogFactory.DialogCallback()
            {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which)
                {
                    // Confirming forgets the linked user for this source and clears
                    // reloadOnReturn, so the refresh will not reopen HealthLinks.
                    reloadOnReturn = false;
                    Preferences.remove(FlowsheetHelper.getLinkedUserKey(externalSource));
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which)
                {
                    // Declining sets reloadOnReturn, which makes refreshFlowsheetView reopen
                    // HealthLinks with the JOB_SCHEDULER_DISCONNECT workflow.
                    reloadOnReturn = true;
                }

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // The refresh runs on dismissal and reads whatever reloadOnReturn the buttons
                    // left.
                    refreshFlowsheetView();
                }
            });
        }
        else
        {
            refreshFlowsheetView();
        }
    }

    private void onManageConnectionsClicked(View v)
    {
        launchHealthLinks(HealthLinksActivity.SourceWorkflow.OTHER);
    }

    /**
     * Builds a HealthLinks deep link whose sourceWorkflow parameter holds the given workflow's
     * value, for example OTHER from the manage button, and starts it for request code 1.
     */
    private void launchHealthLinks(HealthLinksActivity.SourceWorkflow source)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("sourceWorkflow", source.getValue());
        String url = DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, params);
        Intent intent = DeepLinkManager.createIntentForUrl(url, getContext());
        // Cleared before launching, so the refresh after the result, which checks this flag, does
        // not start HealthLinks again.
        reloadOnReturn = false;
        // If no intent can be built, nothing starts and no result will arrive.
        if (intent != null)
        {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Example: two active and one completed give [Active header, a1, a2, Completed header, c1].
     * Only completed items give [Completed header, c1, ...] with no Active header. Only active
     * items give the bare list.
     */
    private RecyclerView.Adapter buildAdapter()
    {
        // The Active header appears only when both sections have entries, while the Completed
        // header appears whenever completed items exist.
        boolean displaySectionHeaders = !activeFlowsheets.isEmpty() && !completedFlowsheets.isEmpty();
        List entries = new ArrayList<>();

        if (displaySectionHeaders)
        {
            entries.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_active)));
        }

        entries.addAll(activeFlowsheets);

        if (!completedFlowsheets.isEmpty())
        {
            entries.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_completed)));
            entries.addAll(completedFlowsheets);
        }

        return new FlowsheetListAdapter(entries);
    }

    public static FlowsheetListFragment newInstance()
    {
        return new FlowsheetListFragment();
    }

    /**
     * Common end point after a dialog or a HealthLinks result. It either hands off the single
     * flowsheet with the current reloadOnReturn, or shows the list and the manage button. If
     * reloadOnReturn is set, it also reopens HealthLinks.
     */
    private void refreshFlowsheetView()
    {

        if (singleFlowsheet)
        {
            flowsheetListener.onFlowsheetLoaded(activeFlowsheets.get(0), reloadOnReturn);
        }
        else
        {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setupManageButton();

            if (this.reloadOnReturn)
            {
                launchHealthLinks(HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT);
            }

        }
    }

    private void setupManageButton()
    {
        // The button is hidden while its text and padding change, then shown again below.
        connectButton.setVisibility(View.GONE);
        // The label depends on whether sync is on for the current user.
        String connectionText = FlowsheetHelper.getHealthLinksButtonText(getContext(), healthDataManager.isSyncForCurrentUser());
        connectButton.setText(connectionText);
        // Bottom padding keeps the last list row from sitting under the button.
        recyclerView.setPadding( 0, 0, 0, getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button) );
        connectButton.setOnClickListener(this::onManageConnectionsClicked);
        connectButton.setRecyclerView(recyclerView);
        connectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Asynchronously loads the user's account data for reading links
     */
    private void loadAccountData()
    {
        // Skipped once an account is known, so repeat calls start no new requests.
        if (accountLinked) return;
        // Loads the account for the current source using its linked ID; completion arrives in
        // accountConfigurationResultListener.
        FlowsheetReadingsSyncer.loadAccount(healthDataManager.getLinkedId(), externalSource, accountConfigurationResultListener);

        // Flag the screen as not ready before making a request if showing Health Connect data.
        // This will be set to true again once the request completes.
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isHealthConnectEnabled(getContext()))
        {
            // readyToShow goes false only in this GOOGLE_FIT plus Health Connect case, which makes
            // updateAccountState wait for the second load.
            readyToShow = false;
            // External Account ID doesn't apply to Health Connect Accounts, pass an empty string
            final String healthConnectAccountID = "";
            FlowsheetReadingsSyncer.loadAccount(healthConnectAccountID, FlowsheetReadingExternalSource.HEALTH_CONNECT, healthConnectAccountConfigurationResultListener);
        }

    }

    /**
     * Determines how to update the UI and app display
     * based on the user's sync state, linked devices, and the available/allowable sources
     */
    private void updateAccountState()
    {
        // Both gates must pass: accountLinked from the main load, and readyToShow from the Health
        // Connect load if one was started.
        if (!accountLinked || !readyToShow)
        {
            return;
        }

        Activity activity = getActivity();
        // A detached fragment does nothing here.
        if (activity == null)
        {
            return;
        }

        // This is the displayed, chosen to sync data account.
        ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(externalSource);
        // Without a cached account for the source, the method returns and leaves the views as they
        // are.
        if (account == null )
        {
            return;
        }

        // The scheduler receives the account to update its linked device and to check for new
        // permissions, possibly through the launcher registered in onCreate. This happens before
        // any onboarding or dialog decision.
        healthDataManager.removeLinkedDevice(activity, account);
        healthDataManager.checkNewPermissions(account, this, healthConnectLauncher);

        // Accounts that do not allow linking skip onboarding and dialogs and go straight to
        // showing the content.
        if (account.isAllowExternalAccountLinking())
        {
            // Current active external source is GOOGLE_FIT, fetch health connect to check if should onboard to Health Connect.
            if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT &&
                    (healthDataManager.isSyncForCurrentUser() || healthDataManager.isLinkedForSource(externalSource)))
            {
                // account now refers to the Health Connect account. Onboarding is offered only if
                // that account exists, allows linking and HealthConnectUtils says onboarding
                // should show.
                account = ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.HEALTH_CONNECT);
                if (account != null && account.isAllowExternalAccountLinking() && HealthConnectUtils.shouldShowOnboarding(activity))
                {
                    //Launch Health Connect onboarding deeplink for result.
                    DeepLinkRequest request = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null);
                    // Request code 9791 is handled in onActivityResult; returning here defers the
                    // disconnect dialog to that result.
                    DeepLinkManager.executeDeepLinkForResult(requireContext(), request, 9791, this);
                    return;
                }
            }
            // Reached for every linking-allowed account not sent to onboarding, including sources
            // other than GOOGLE_FIT.
            showDisconnectDialog(activity);
        }
        else
        {
            if (isSingleFlowsheet())
            {
                flowsheetListener.onFlowsheetLoaded(activeFlowsheets.get(0), reloadOnReturn);
            }
            else
            {
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) return;

        switch (requestCode)
        {
            // Result of the Health Connect onboarding deep link started in updateAccountState.
            case 9791:
                //Activity confirms the result of HC onboarding.
                //We will launch onboarding in HealthLinks if this was accepted, or a disconnect dialog if not.
                if (resultCode == Activity.RESULT_OK)
                {
                    // Later lookups, including case 1 below, now use the Health Connect account.
                    externalSource = FlowsheetReadingExternalSource.HEALTH_CONNECT;
                    launchHealthLinks(HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING);
                }
                else
                {
                    showDisconnectDialog(activity);
                }
                break;
            case(1):
                // A result with no cached account for the current source is ignored, and the
                // refresh is skipped with it.
                ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(externalSource);
                if (account == null) return;
                if (resultCode == Activity.RESULT_OK)
                {
                    // connectionStatus 0 leaves the link state unchanged. A positive value such as
                    // 1 marks the account linked and connected, and a negative one such as -1
                    // marks it neither.
                    int connectionStatus = data.getIntExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 0);
                    if (connectionStatus != 0)
                    {
                        account.getLinkInformation().setLinked(connectionStatus > 0);
                        account.getLinkInformation().setConnected(connectionStatus > 0);
                    }

                    // reloadOnReturn was cleared when HealthLinks was launched, so this refresh
                    // does not reopen it.
                    refreshFlowsheetView();

                    if (data.getBooleanExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_RELOAD_READINGS", false))
                    {
                        // Readings are refreshed only when HealthLinks asks for it through the
                        // reload extra.
                        FlowsheetReadingsRefresher.refreshReadings();
                    }
                }
                // A result other than RESULT_OK leaves all state untouched.
                break;
            default:
                break;
        }

    }
    //region FlowsheetListener

    public interface FlowsheetListener {
        /**
         * reload carries the value of reloadOnReturn at the moment of hand-off.
         */
        void onFlowsheetLoaded(Flowsheet flowsheet, boolean reload);
    }

    /**
     * The launcher used for the user initiated permission flow.
     */
    private ActivityResultLauncher healthConnectLauncher;

    /**
     * Returns if we have finished loading a single flowsheet after and caught the result
     *
     * @return True if we are done loading a single flowsheet and have the data
     */
    private boolean isSingleFlowsheet()
    {
        // Set during the flowsheet load. It is true only when exactly one active and no completed
        // flowsheets were loaded and a listener exists.
        return singleFlowsheet;
    }

    //endregion

}
