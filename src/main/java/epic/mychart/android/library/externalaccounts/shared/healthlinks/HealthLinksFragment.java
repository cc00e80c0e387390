/*
 * Lets the user link their health-data account to an external source, either Google Fit or Health
 * Connect, and choose which data types sync. onCreate reads the workflow argument and registers
 * the two permission launchers. It then loads saved settings from HealthDataSyncScheduler, picks
 * the source and loads account info asynchronously. When that info arrives, onAccountDataLoaded
 * may show a job-scheduler dialog or Health Connect onboarding before loadHealthLinksState builds
 * the rows and acts on sourceWorkflow. Connecting runs through connectSelectedSource into Google
 * sign-in or a Health Connect permission request, then into applyConnectionState. That method
 * links or unlinks on the server and schedules background sync from a bundle built from the shared
 * enabledTypes, disabledTypes, linkedId, source and credential fields.
 */
package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import static com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED;
import static com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED;
import static com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PROMINENT_DISCLOSURE_DECLINED;
import static com.brivitra.patientengagement.core.utilities.AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED;
import static com.brivitra.patientengagement.core.utilities.AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN;
import static com.brivitra.patientengagement.core.utilities.AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED;
import static epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource.GOOGLE_FIT;
import static epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource.HEALTH_CONNECT;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.DialogFactory;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitTokenResult;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;
import epic.mychart.android.library.externalaccounts.shared.healthdata.ExternalReadingSyncTask;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncService;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity.SourceWorkflow;
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.LinkExternalAccountListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.UnlinkExternalAccountListener;
import epic.mychart.android.library.externalaccounts.shared.interfaces.SyncCallback;
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.fragments.BaseHealthFragment;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkRequest;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IntentLauncher;
import epic.mychart.android.library.utilities.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.reflect.KClass;

/**
 * Several callbacks cast the host activity to HealthLinksActivity to set its data-changed and
 * background-access flags, so this fragment must be hosted by that activity.
 */
public class HealthLinksFragment extends BaseHealthFragment {

    /**
     * Holds the SourceWorkflow as its string value; newInstance writes it and onCreate reads it
     * back through SourceWorkflow.getEnum.
     */
    private static final String ARG_HEALTH_LINKS_WORKFLOW = "extras_health_links_source_workflow";
    /**
     * Each request code is distinct so onActivityResult can tell which launched screen returned;
     * the sign-in, store, settings and onboarding launches each pass their own code.
     */
    private static final int REQUEST_CODE_SIGN_IN_ACTIVITY = 1979;
    private static final int REQUEST_CODE_STORE_ACTIVITY = 2023;
    private static final int REQUEST_CODE_HEALTH_CONNECT_SETTINGS = 7783;
    private static final int REQUEST_CODE_HEALTH_CONNECT_ONBOARDING = 9791;

    // Connection credentials
    private String accountName = "";
    /**
     * Starts empty and is filled by a successful token exchange or pulled from the store by
     * saveConnectionState and syncNow when still empty; resetSyncState returns this and the other
     * token fields to empty or zero.
     */
    private String refreshToken = "";
    private String accessToken = "";
    /**
     * Expiry stored alongside accessToken through GoogleFitHelper.saveAccessToken once server
     * linking succeeds, and only when an access token is present.
     */
    private long tokenExpiration = 0;
    /**
     * The client id and secret are read once in onCreate and reused for the sign-in options, the
     * token exchange, the sync job bundle and manual Google Fit syncs.
     */
    private String clientId = "";
    private String clientSecret = "";
    /**
     * orgId and wprId are concatenated into the value written under the linked-user preference key
     * when a source is linked.
     */
    private String orgId = "";
    private String wprId = "";

    // Health data manager
    private HealthDataSyncScheduler healthDataStore;

    // Map of data types and associated UI views
    private final Map<Integer, TextView> dataTypeSubtitles = new HashMap<>();
    /**
     * Only Google Fit rows get an entry here, because Health Connect rows hide their switch;
     * dataTypeSubtitles gets an entry for every row that is actually drawn.
     */
    private final Map<Integer, SwitchCompat> dataTypeSwitches = new HashMap<>();

    // Data types enabled or disabled for syncing, and the Google Fit scopes granted by the user
    private final Set<Integer> enabledTypes = new HashSet<>();
    /**
     * The mutators that add a type to one set remove it from the other, so a type is in at most
     * one of them; a type in neither counts as not yet decided and is asked for in the next Health
     * Connect permission request.
     */
    private final Set<Integer> disabledTypes = new HashSet<>();
    /**
     * Snapshot of the Google scopes from the previous sign-in; onGoogleFitSignedIn compares it
     * with the newest grant to find scopes the user has just allowed.
     */
    private final Set<Scope> grantedScopes = new HashSet<>();

    // Current settings
    private String linkedId;
    /**
     * Can change during the page's life: broadcastPlatformChange reassigns it and sends a local
     * broadcast, so methods read it fresh rather than caching it.
     */
    private FlowsheetReadingExternalSource source;
    private boolean wifiOnly;
    /**
     * Set by startOnboardingLink so that, after the previous source is disconnected,
     * onSourceLinked goes on to connect the selected source; while set, applyConnectionState
     * leaves the buttons alone.
     */
    private boolean pendingOnboarding;
    /**
     * Read in loadHealthLinksState's switch; most branches set it back to OTHER so that their
     * one-time action does not repeat on the next rebuild.
     */
    private SourceWorkflow sourceWorkflow = SourceWorkflow.OTHER;
    private PostLinkingAlertType postLinkingAlertType = PostLinkingAlertType.NONE;
    /**
     * Mirrors the button state set by updateConnectionButtons and controls whether the sync menu
     * item is inflated and whether help text shows.
     */
    private boolean connected = false;
    /**
     * Set while a manual sync is in flight; syncNow returns early when it is set, and both sync
     * callbacks clear it.
     */
    private boolean syncing;
    /**
     * Set true when server linking succeeds and cleared after any manual sync completes; exposed
     * through isSyncSucceeded.
     */
    private boolean syncSucceeded;
    /**
     * A single intent reused for every setResult call, so extras such as connection status and
     * reload flags accumulate across actions.
     */
    private final Intent resultIntent = new Intent();

    // Health Connect
    private HealthConnectClient healthConnectClient;
    /**
     * Both launchers must be registered in onCreate, because AndroidX only allows
     * registerForActivityResult before the fragment is started.
     */
    private ActivityResultLauncher<Set<String>> permissionLauncher;
    /**
     * The callbacks are kept alongside the launchers so that HealthConnectUtils receives both when
     * it launches a request.
     */
    private ActivityResultCallback<Set<String>> permissionCallback;
    private ActivityResultLauncher<Set<String>> backgroundAccessLauncher;
    private ActivityResultCallback<Set<String>> backgroundAccessCallback;
    /**
     * Row ids offered by the current source's account info, rebuilt by loadDataTypeStates; they
     * drive the Health Connect permission request and the Google scopes asked for at sign-in.
     */
    private final Set<Integer> requestedTypes = new HashSet<>();

    // External account loading state
    private boolean hasExternalAccount = false;
    /**
     * Works as a gate with hasExternalAccount: fetchExternalAccountData clears it when a second
     * Health Connect account load is started, so onAccountDataLoaded continues only once both
     * loads have reported back.
     */
    private boolean initialSyncPending = true;

    // Handles external account data load in background
    private final ExternalAccountListener dataLoadCallback = new ExternalAccountListener() {
        @Override
        public void onLoaded() {
            // Marks the source account as loaded; onAccountDataLoaded still waits if the Health
            // Connect load has not yet reset initialSyncPending.
            hasExternalAccount = true;
            onAccountDataLoaded();
        }

        @Override
        public void onFailure(CustomObjectError error) {
            // Leaves the loading panel showing the cannot-load message with the spinner hidden;
            // the content view stays hidden.
            showLoadError();
        }
    };

    // Handles loading of the Health Connect account while Google Fit is the source
    private final ExternalAccountListener syncCallback = new ExternalAccountListener() {
        @Override
        public void onLoaded() {
            // Reopens the gate closed in fetchExternalAccountData; whichever of the two account
            // loads finishes last is the one that gets past the check in onAccountDataLoaded.
            initialSyncPending = true;
            onAccountDataLoaded();
        }

        @Override
        public void onFailure(CustomObjectError error) {
            // A failed Health Connect load is handled like a success so the page still continues
            // with the source account; without this the gate would stay closed and nothing would
            // be built.
            onLoaded();
        }
    };

    // Layouts
    private ImageView connectingImage;
    private TextView syncSourceText;
    private SwitchCompat dataSwitch;
    private ImageView deviceImage;
    private CoreButton disconnectButton;
    private LinearLayout availableRows;
    private TextView availableRowsHeader;
    private TextView checkPermissionsHelpText;
    private View googleFitContainer;
    private CoreButton launchHealthConnectButton;
    private CoreButton linkHealthConnectButton;
    private CoreButtonSet connectedButtonSet;
    /**
     * The loading panel and the content root are shown as alternatives by showLoadingState,
     * showSyncingState, showLoadError and showContentView.
     */
    private View loadingView;
    /**
     * This field is the inner content container, not the inflated layout that onCreateView
     * returns; the local variable of the same name in onCreateView hides it there.
     */
    private View rootView;
    private View dataSwitchRoot;
    private ProgressBar loadingProgress;
    private TextView loadingMessageText;
    private TextView helpTextView;
    private TextView lastSyncText;
    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;
    private LinearLayout availableRowsRoot;
    private LinearLayout onboardingBanner;

    //Google Fit
    private GoogleSignInClient googleSignInClient;

    /**
     * The workflow must be non-null, since its string value is read here; the fragment reads it
     * back in onCreate.
     */
    public static HealthLinksFragment newInstance(final SourceWorkflow workflow) {
        HealthLinksFragment fragment = new HealthLinksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HEALTH_LINKS_WORKFLOW, workflow.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // One contract instance backs both launchers; the results reach different callbacks, one
        // for data permissions and one for background access.
        ActivityResultContract<Set<String>, Set<String>> permissionContract = PermissionController.createRequestPermissionResultContract();
        // The assignment inside the call keeps the callback in a field so it can later be handed
        // to HealthConnectUtils along with its launcher.
        permissionLauncher = registerForActivityResult(permissionContract, permissionCallback = this::onHealthConnectPermissionsResult);
        backgroundAccessLauncher = registerForActivityResult(permissionContract, backgroundAccessCallback = this::onBackgroundAccessResult);

        // Without arguments the workflow stays OTHER, the ordinary path through
        // loadHealthLinksState.
        Bundle extras = getArguments();
        if (extras != null) {
            sourceWorkflow = SourceWorkflow.getEnum(extras.getString(ARG_HEALTH_LINKS_WORKFLOW));
        }

        // With no context the method returns before healthDataStore is created, so the settings
        // fields and source stay unset.
        Context context = getContext();
        if (context == null) {
            return;
        }

        this.clientId = GoogleFitHelper.getClientId(context);
        this.clientSecret = GoogleFitHelper.getClientSecret(context);
        this.orgId = CustomStrings.getOrgId();
        MyChartPerson person = PersonProvider.getCurrentPerson();
        if (person != null) {
            this.wprId = person.accountId;
        }
        this.healthDataStore = new HealthDataSyncScheduler(context);
        this.wifiOnly = healthDataStore.isWifiOnlyEnabled();
        this.connected = healthDataStore.isSyncForCurrentUser();
        // HealthConnectUtils chooses the active source from the context and the stored sync
        // settings; everything after this depends on that choice.
        this.source = HealthConnectUtils.getExternalSource(context, healthDataStore);
        // When the cache already holds this source's account, the view skips the loading state and
        // onViewCreated builds the page at once; otherwise fetchExternalAccountData starts the
        // async load.
        this.hasExternalAccount = ExternalAccountCache.getAccountForSource(source) != null;
        fetchExternalAccountData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_health_links, container, false);
        loadingView = rootView.findViewById(R.id.wp_health_links_loading_view);
        loadingMessageText = loadingView.findViewById(R.id.wp_loading_message);
        loadingProgress = loadingView.findViewById(R.id.Loading_Progress);
        this.rootView = rootView.findViewById(R.id.wp_health_links_root);
        // Only an uncached account shows the spinner; with a cached account the content is visible
        // straight away.
        if (!hasExternalAccount) {
            showLoadingState();
        }

        Activity activity = requireActivity();

        googleFitContainer = rootView.findViewById(R.id.wp_google_fit_connection_container);
        helpTextView = rootView.findViewById(R.id.wp_health_links_help_text_view);
        linkHealthConnectButton = rootView.findViewById(R.id.wp_link_health_connect_button);
        connectedButtonSet = rootView.findViewById(R.id.wp_health_links_connected_button_set);
        launchHealthConnectButton = rootView.findViewById(R.id.wp_launch_health_connect_button);
        disconnectButton = rootView.findViewById(R.id.wp_health_links_disconnect_button);
        deviceImage = rootView.findViewById(R.id.wp_health_links_device);
        connectingImage = rootView.findViewById(R.id.wp_google_mychart_connecting);
        syncSourceText = rootView.findViewById(R.id.wp_health_data_sync_source);

        // Each listener captures the activity that existed when the view was created, and the
        // handlers use it for dialogs and result launches.
        googleFitContainer.setOnClickListener(v -> onSourceLinkClicked(activity, v));
        linkHealthConnectButton.setOnClickListener(v -> onLinkHealthConnectClicked(activity, v));
        launchHealthConnectButton.setOnClickListener(v -> onManageHealthConnectClicked(activity, v));
        disconnectButton.setOnClickListener(v -> onDisconnectClicked(activity, v));

        // In right-to-left layouts the connecting arrow is flipped on both axes.
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }

        TextView patientNickname = rootView.findViewById(R.id.wp_patient_nickname);
        // Falls back to a fresh PersonProvider instance when there is no current person, so the
        // nickname call always has an object to run on.
        MyChartPerson person = Optional.ofNullable(PersonProvider.getCurrentPerson()).orElse(new PersonProvider());
        patientNickname.setText(person.getNickname());

        dataSwitchRoot = rootView.findViewById(R.id.wp_data_switch_root);
        View wifiOnlyContainer = rootView.findViewById(R.id.wp_data_switch_container);
        dataSwitch = rootView.findViewById(R.id.wp_data_switch);
        // The switch starts from the wifi-only setting loaded in onCreate; clicks land on the
        // container, and onDataSwitchClicked flips the value itself.
        dataSwitch.setChecked(wifiOnly);
        wifiOnlyContainer.setOnClickListener(this::onDataSwitchClicked);

        // Health Connect onboarding banner
        onboardingBanner = rootView.findViewById(R.id.wp_health_connect_onboarding_banner);
        CoreButton launchOnboardingButton = rootView.findViewById(R.id.wp_health_links_launch_onboarding_button);
        launchOnboardingButton.setOnClickListener(v -> launchHealthConnectOnboarding());
        TextView onboardingBannerTitle = rootView.findViewById(R.id.wp_health_connect_onboarding_banner_title);
        String applicationName = MyChartManager.getApplicationName(activity);
        // The banner title is formatted with the application name, which is also reused for the
        // permissions help text below.
        onboardingBannerTitle.setText(getString(R.string.wp_health_connect_onboarding_banner_title, applicationName));

        // Available rows
        availableRowsRoot = rootView.findViewById(R.id.wp_health_links_available_rows_root);
        availableRowsHeader = rootView.findViewById(R.id.wp_health_links_available_rows_header);
        availableRows = rootView.findViewById(R.id.wp_health_links_available_rows);
        checkPermissionsHelpText = rootView.findViewById(R.id.wp_health_links_check_permissions_help_text);
        checkPermissionsHelpText.setText(getString(R.string.wp_health_links_check_permissions_help_text, applicationName, getString(R.string.wp_health_connect_name)));

        // Other
        lastSyncText = rootView.findViewById(R.id.wp_health_links_last_sync);
        linkedDevicesRoot = rootView.findViewById(R.id.wp_health_links_linked_devices_root);
        linkedDevicesHeader = rootView.findViewById(R.id.wp_health_links_linked_devices_header);

        // Branded colours apply only when a theme is available; otherwise the layout defaults
        // stay.
        IPETheme PETheme = ContextProvider.getCurrentTheme();
        if (PETheme != null) {
            rootView.setBackgroundColor(PETheme.getBrandedColor(activity, IPETheme.BrandedColor.BACKGROUND_COLOR));
            availableRowsHeader.setTextColor(PETheme.getBrandedColor(activity, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(PETheme.getBrandedColor(activity, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            onboardingBanner.setBackgroundColor(PETheme.getBrandedColor(activity, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        }

        View linkLayout = rootView.findViewById(R.id.wp_health_links_link_container);
        linkLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The content description is built each time node info is requested, so it reflects the
        // syncing flag at that moment rather than when the view was created.
        ViewCompat.setAccessibilityDelegate(linkLayout, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String accessibilityMessage = syncing
                        ? getString(R.string.wp_health_links_acc_healthapp_is_syncing, applicationName, getSourceDisplayName())
                        : getString(R.string.wp_health_links_acc_healthapp_sync, applicationName, getSourceDisplayName());
                info.setContentDescription(accessibilityMessage);
            }
        });
        return rootView;
    }

    /**
     * When the account was not cached, loadHealthLinksState runs later from onAccountDataLoaded
     * instead of here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!hasExternalAccount) { return; }
        loadHealthLinksState();
    }

    /**
     * Results are routed by request code; all branches need a live activity, so a detached
     * fragment ignores the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_SIGN_IN_ACTIVITY) {
            // Parses the Google sign-in result carried in the returned intent; handleSignInResult
            // handles both success and ApiException failure.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(activity, task);
        } else if (requestCode == REQUEST_CODE_STORE_ACTIVITY) {
            // After the store screen returns, the buttons are redrawn as disconnected, and
            // permissions are requested only if Health Connect is now reported available, for
            // example once it has been installed.
            updateConnectionButtons(activity, false);
            if (HealthConnectUtils.getSdkStatus(activity) == HealthConnectUtils.HealthConnectSdkStatus.AVAILABLE) {
                requestHealthConnectPermissions();
            }
        } else if (requestCode == REQUEST_CODE_HEALTH_CONNECT_SETTINGS) {
            // Returning from Health Connect settings asks for permissions again so that any grant
            // changes made there reach the enabled and disabled sets.
            requestHealthConnectPermissions();
        } else if (requestCode == REQUEST_CODE_HEALTH_CONNECT_ONBOARDING) {
            // Onboarding that returns OK switches the workflow so the rebuild moves to Health
            // Connect; any other result continues on the ordinary path, the same as after the
            // first account load.
            if (resultCode == Activity.RESULT_OK) {
                sourceWorkflow = SourceWorkflow.HEALTH_CONNECT_ONBOARDING;
                loadHealthLinksState();
            } else {
                checkJobSchedulerBeforeSync(activity);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.wp_health_links_sync_now) {
            syncNow(false);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The sync item is added only while connected, and the findItem check stops repeated
     * invalidateOptionsMenu calls from inflating a second copy.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (connected && menu.findItem(R.id.wp_health_links_sync_now) == null) {
            menuInflater.inflate(R.menu.wp_health_links_sync, menu);
        }
        IPETheme PETheme = ContextProvider.getCurrentTheme();
        UiUtil.tintMenuItems(getContext(), menu, PETheme);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Runs the page's first build after account data arrives, in this order: device cleanup,
     * permission check, the linking-allowed check, then onboarding or the job-scheduler path.
     */
    private void onAccountDataLoaded() {
        if (hasExternalAccount && initialSyncPending) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
            if (accountInfo == null) {
                return;
            }
            healthDataStore.removeLinkedDevice(activity, accountInfo);
            healthDataStore.checkNewPermissions(accountInfo, this, null);
            // If the account does not allow linking, only the load error is shown and no rows or
            // buttons are built.
            if (!accountInfo.isAllowExternalAccountLinking()) {
                showLoadError();
                return;
            }
            // Coming back from onboarding goes straight to the rebuild, skipping the onboarding
            // offer and the job-scheduler dialog.
            if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                loadHealthLinksState();
                return;
            }
            // A Google Fit user who is signed in or linked is offered Health Connect onboarding
            // when that account allows linking and HealthConnectUtils says to show it; the rest of
            // the flow resumes in onActivityResult.
            if (source == GOOGLE_FIT && (healthDataStore.isSyncForCurrentUser() || healthDataStore.isLinkedForSource(source))) {
                ExternalAccountInfo healthConnect = ExternalAccountCache.getAccountForSource(HEALTH_CONNECT);
                if (healthConnect != null && healthConnect.isAllowExternalAccountLinking() && HealthConnectUtils.shouldShowOnboarding(activity)) {
                    launchHealthConnectOnboarding();
                    return;
                }
            }
            checkJobSchedulerBeforeSync(activity);
        }
    }

    private boolean isHealthConnectSource() {
        return source == HEALTH_CONNECT;
    }

    /**
     * When this source is already linked, the job-scheduler dialog runs first: negative removes
     * the linked-user key and positive sets JOB_SCHEDULER_DISCONNECT. Either way onDismiss
     * rebuilds the page, so the rebuild acts on whatever the click recorded.
     */
    private void checkJobSchedulerBeforeSync(final Activity activity) {
        if (healthDataStore.isLinkedForSource(source)) {
            FlowsheetHelper.showJobSchedulerDialog(activity, source, new DialogFactory.DialogCallback() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    Preferences.remove(FlowsheetHelper.getLinkedUserKey(source));
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    sourceWorkflow = SourceWorkflow.JOB_SCHEDULER_DISCONNECT;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadHealthLinksState();
                }
            });
        } else {
            loadHealthLinksState();
        }
    }

    /**
     * Rebuilds the whole page from the current source and cached account, then runs the one-time
     * action for sourceWorkflow and finally shows the content.
     */
    private void loadHealthLinksState() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            // Onboarding moves the source to Health Connect before anything below reads source, so
            // the rows, header and buttons are built for Health Connect.
            broadcastPlatformChange(activity, HEALTH_CONNECT);
        }

        // Read before any branch below changes linking state, so the switch decides from the state
        // at entry.
        boolean googleFitSignedIn = healthDataStore.isSyncForCurrentUser();
        // A Health Connect provider that needs an update keeps the buttons in the disconnected
        // layout whatever the workflow.
        boolean healthConnectUpdateRequired = isHealthConnectSource()
                && HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED;

        refreshDataTypeRows(activity);

        // The Google sign-in client is built only for Google Fit, and from requestedTypes, which
        // refreshDataTypeRows has just filled; later Google calls use this client.
        if (source == GOOGLE_FIT) {
            configureGoogleSignIn(activity);
        }

        populateLinkedDevices(activity);
        updateSourceHeader();
        // For example: Google Fit signed in gives connected; OTHER and not signed in gives
        // disconnected; any non-OTHER workflow gives connected unless a Health Connect update is
        // required.
        updateConnectionButtons(activity, (googleFitSignedIn || sourceWorkflow != SourceWorkflow.OTHER) && !healthConnectUpdateRequired);
        updateHelpText();

        switch (sourceWorkflow) {
            // The user chose to disconnect in the job-scheduler dialog: the linked-user key is
            // dropped and the source is reconnected from scratch.
            case JOB_SCHEDULER_DISCONNECT:
                sourceWorkflow = SourceWorkflow.OTHER;
                Preferences.remove(FlowsheetHelper.getLinkedUserKey(source));
                connectSelectedSource(activity);
                break;
            // A silent sign-in refresh picks up newly granted Google scopes, then reconnects.
            case NEW_PERMISSIONS_REQUIRED:
                sourceWorkflow = SourceWorkflow.OTHER;
                refreshGoogleFitAccount(activity);
                break;
            // When Google Fit was linked it is unlinked first and the connect follows in
            // onSourceLinked; otherwise the Google Fit linked-user key is cleared and Health
            // Connect is connected directly. The workflow stays set here so
            // setPostLinkingAlertType can pick the onboarding alert.
            case HEALTH_CONNECT_ONBOARDING:
                if (googleFitSignedIn) {
                    startOnboardingLink(activity);
                } else {
                    Preferences.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                    connectSelectedSource(activity);
                }
                break;
            // Only a signed-in user is connected and then shown the background-access disclosure.
            case REQUEST_BACKGROUND_ACCESS:
                sourceWorkflow = SourceWorkflow.OTHER;
                if (googleFitSignedIn) {
                    connectSelectedSource(activity);
                    requestBackgroundAccess();
                }
                break;
            default:
                if (googleFitSignedIn) {
                    connectSelectedSource(activity);
                }
        }

        // Content is shown even while sign-in or server requests started above are still pending.
        showContentView();
    }

    /**
     * Toggles between the Health Connect and Google Fit layouts. In the Google Fit branch the
     * onboarding banner is made visible only when the Health Connect account exists and allows
     * linking, and that branch never hides it.
     */
    private void updateSourceHeader() {
        syncSourceText.setText(getSourceDisplayName());
        availableRowsHeader.setText(getString(R.string.wp_health_links_enabled_rows_header, new Object[]{getSourceDisplayName()}));
        if (isHealthConnectSource()) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            googleFitContainer.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_health_connect_device);
            checkPermissionsHelpText.setVisibility(View.VISIBLE);
            onboardingBanner.setVisibility(View.GONE);
        } else {
            googleFitContainer.setVisibility(View.VISIBLE);
            connectedButtonSet.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_gft_device);
            checkPermissionsHelpText.setVisibility(View.GONE);
            ExternalAccountInfo healthConnectAccount = ExternalAccountCache.getAccountForSource(HEALTH_CONNECT);
            if (healthConnectAccount != null && healthConnectAccount.isAllowExternalAccountLinking()) {
                onboardingBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * States must load before the rows are drawn, because each Google Fit switch reads
     * enabledTypes.
     */
    private void refreshDataTypeRows(Activity activity) {
        loadDataTypeStates();
        populateDataTypeRows(activity);
    }

    /**
     * Example: available {A,B,C}, saved disabled {B}, saved enabled {A}, linked. Google Fit puts B
     * in disabled and A and C in enabled. Health Connect puts B in disabled, A in enabled and
     * leaves C undecided for the permission request. When not linked, Google Fit enables every
     * type and Health Connect enables none.
     */
    private void loadDataTypeStates() {
        ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
        if (accountInfo == null) {
            return;
        }
        // With no account or no row ids the method returns before clearing, so the previous sets
        // are kept.
        int[] availableTypes = accountInfo.getRowIds();
        if (availableTypes == null || availableTypes.length == 0) {
            return;
        }
        requestedTypes.clear();
        enabledTypes.clear();
        disabledTypes.clear();
        requestedTypes.addAll(Arrays.stream(availableTypes).boxed().collect(Collectors.toSet()));
        // During onboarding the saved enabled list is ignored, so Health Connect types not
        // explicitly disabled are left undecided and get requested again.
        int[] savedEnabledTypes = sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING ? null : healthDataStore.getEnabledRows();
        int[] savedDisabledTypes = healthDataStore.getDisabledRows();
        if (healthDataStore.isSyncForCurrentUser()) {
            for (int type : availableTypes) {
                if (ArrayUtils.contains(savedDisabledTypes, type)) {
                    disabledTypes.add(type);
                } else if (!isHealthConnectSource() || ArrayUtils.contains(savedEnabledTypes, type)) {
                    enabledTypes.add(type);
                }
            }
        } else {
            for (int type : availableTypes) {
                if (!isHealthConnectSource()) {
                    enabledTypes.add(type);
                }
            }
        }
    }

    /**
     * Clears only the Google credentials; linkedId and the client id and secret are kept.
     */
    private void resetSyncState() {
        accountName = "";
        refreshToken = "";
        accessToken = "";
        tokenExpiration = 0;
    }

    /**
     * Rows are rebuilt from scratch each time; for Health Connect the supported types are first
     * filtered by HealthConnectUtils.
     */
    private void populateDataTypeRows(Activity activity) {
        dataTypeSubtitles.clear();
        dataTypeSwitches.clear();
        availableRows.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();

        for (int type : isHealthConnectSource() ? HealthConnectUtils.filterRowTypes(activity, getSupportedDataTypes()) : getSupportedDataTypes()) {
            int imageResource = HealthReadingMapper.getMetricIconRes(type);
            // A type with no icon gets no row and no subtitle entry, so updateRowSyncTimes skips
            // it later.
            if (imageResource == 0) {
                continue;
            }

            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.wp_health_links_data_type_cell, availableRows, false);

            ImageView rowImage = row.findViewById(R.id.wp_health_links_data_type_image);
            rowImage.setImageResource(imageResource);

            TextView rowTitle = row.findViewById(R.id.wp_health_links_data_type_title);
            String rowName = HealthReadingMapper.getRowName(type, activity);
            // Row 32007 takes its title from the blood-pressure link string instead of the name
            // the mapper returns.
            if (type == 32007) {
                rowName = activity.getString(R.string.wp_trackmyhealth_link_row_name_blood_pressure);
            }
            rowTitle.setText(rowName);

            TextView rowSubtitle = row.findViewById(R.id.wp_health_links_data_type_subtitle);
            dataTypeSubtitles.put(type, rowSubtitle);

            SwitchCompat rowSwitch = row.findViewById(R.id.wp_health_links_data_type_switch);
            // Health Connect rows have no switch, because their state comes from permissions
            // granted in Health Connect rather than from a tap here.
            if (isHealthConnectSource()) {
                rowSwitch.setVisibility(View.GONE);
            } else {
                rowSwitch.setChecked(enabledTypes.contains(type));
                dataTypeSwitches.put(type, rowSwitch);
                // The row, not the switch, takes the click, and onDataTypeSwitchToggled sets the
                // switch state itself.
                row.setOnClickListener(v -> onDataTypeSwitchToggled(type, activity, rowSwitch, v));
            }

            // The subtitle is set only when a reading time above zero exists for this linked id,
            // so a row with no readings keeps the layout's default subtitle.
            long syncDate = ExternalReadingSyncTask.getLastReadingTime(linkedId, type);
            if (syncDate > 0) {
                String formattedDate = DateUtil.formatDate(activity, new Date(syncDate), DateUtil.DateFormatType.DATETIME);
                String syncText = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, formattedDate);
                rowSubtitle.setText(syncText);
            }

            availableRows.addView(row);
        }
    }

    /**
     * Runs only when linked. Seeding grantedScopes from the last account when it is empty gives
     * onGoogleFitSignedIn a baseline for spotting new scopes; the silent sign-in then feeds
     * onSignInCompleted.
     */
    private void refreshGoogleFitAccount(Activity activity) {
        if (!healthDataStore.isSyncForCurrentUser()) { return; }
        if (grantedScopes.isEmpty()) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account != null) {
                grantedScopes.addAll(account.getGrantedScopes());
            }
        }
        googleSignInClient.silentSignIn().addOnCompleteListener(activity, result -> onSignInCompleted(activity, result));
    }

    /**
     * Only views tagged with a LinkedDevice are removed, so the header and other children stay;
     * going from the end keeps the remaining indices valid while removing.
     */
    private void populateLinkedDevices(Activity activity) {
        for (int i = linkedDevicesRoot.getChildCount() - 1; i >= 0; i--) {
            if (linkedDevicesRoot.getChildAt(i).getTag() instanceof LinkedDevice) {
                linkedDevicesRoot.removeViewAt(i);
            }
        }
        linkedDevicesRoot.setVisibility(View.GONE);
        ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(source);
        if (account == null) {
            return;
        }
        List<LinkedDevice> devices = account.getLinkedDevices();
        // With no devices the section stays hidden.
        if (devices.isEmpty()) {
            return;
        }
        linkedDevicesRoot.setVisibility(View.VISIBLE);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Devices are added in reverse list order, so the last device in the list appears first.
        for (int i = devices.size() - 1; i >= 0; i--) {
            final LinkedDevice device = devices.get(i);
            final LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.wp_health_links_device_cell, linkedDevicesRoot, false);
            rowView.setTag(device);
            final TextView title = rowView.findViewById(R.id.wp_health_links_device_title);
            title.setText(device.getName());
            final ImageButton removeButton = rowView.findViewById(R.id.wp_health_links_unlink_device_button);
            removeButton.setOnClickListener(v -> onUnlinkDeviceClicked(device, activity, rowView, v));
            linkedDevicesRoot.addView(rowView);
        }
    }

    private void onUnlinkDeviceClicked(LinkedDevice device, Activity activity, LinearLayout view, View v) {
        String title = getString(R.string.wp_health_links_disconnect_other_connection_title);
        String message = getString(R.string.wp_health_links_disconnect_other_connection_message, device.getName());
        String positiveText = getString(R.string.wp_health_links_disconnect_other_connection_positive);
        String negativeText = getString(R.string.wp_health_links_disconnect_other_connection_negative);
        // Only the positive button acts, and it starts the server unlink and the slide-out
        // animation.
        DialogFactory.showConfirmation(getContext(), title, message, positiveText, negativeText, new DialogFactory.DialogCallback() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {/* no action */}

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                removeLinkedDevice(activity, device, view);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {/* no action */}
        });
    }

    /**
     * When disconnected the help text is filled only if a context and the account are present;
     * otherwise it keeps its previous text and visibility.
     */
    private void updateHelpText() {
        if (connected) {
            helpTextView.setVisibility(View.GONE);
        } else {
            Context context = getContext();
            ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(source);
            if (context == null || account == null) {
                return;
            }
            String appName = MyChartManager.getApplicationName(context);
            String sourceName = getSourceDisplayName();
            helpTextView.setText(getString(R.string.wp_health_links_help_text, appName, sourceName));
            helpTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingState() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessageText.setText(R.string.wp_generic_loading_message);
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    /**
     * Uses the same panel as the loading state but names the source in the message.
     */
    private void showSyncingState() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingMessageText.setText(getString(R.string.wp_health_links_syncing, getSourceDisplayName()));
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    private void showLoadError() {
        loadingProgress.setVisibility(View.GONE);
        loadingMessageText.setText(R.string.wp_generic_data_cannot_be_loaded_message);
        loadingView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
    }

    private void showContentView() {
        loadingView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * A time of zero or less means this linked id has never synced, and the label is hidden.
     */
    private void updateLastSyncLabel() {
        Context context = getContext();
        if (context == null) { return; }
        long lastSync = ExternalReadingSyncTask.getLastSyncTime(linkedId);
        if (lastSync > 0L) {
            String date = DateUtil.formatDate(context, new Date(lastSync), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
            String text = getString(R.string.wp_health_links_last_sync_date_time_text, date);
            lastSyncText.setText(text);
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Pulls each Google Fit switch back in line with enabledTypes after scope checks move types
     * between the sets.
     */
    private void updateSwitchStates() {
        for (final Integer dataType : dataTypeSwitches.keySet()) {
            SwitchCompat typeSwitch = dataTypeSwitches.get(dataType);
            if (typeSwitch != null) {
                typeSwitch.setChecked(enabledTypes.contains(dataType));
            }
        }
    }

    /**
     * Fills a missing Google Fit refresh token and linkedId from the store before rescheduling,
     * because buildSyncJobBundle writes both into the job.
     */
    private void saveConnectionState() {
        if (!isHealthConnectSource() && StringUtils.isNullOrEmpty(refreshToken)) {
            refreshToken = healthDataStore.getRefreshToken();
        }

        if (StringUtils.isNullOrEmpty(linkedId)) {
            linkedId = healthDataStore.getLinkedId();
        }
        scheduleBackgroundSync();
    }

    private void refreshSyncTimestamps() {
        updateRowSyncTimes();
        updateLastSyncLabel();
    }

    /**
     * These three row ids are switched off as a group so the blood-pressure rows never sync
     * partly; each id moves out of enabledTypes and into disabledTypes, keeping the sets apart.
     */
    private void disableBloodPressureRows() {
        enabledTypes.remove(32007);
        enabledTypes.remove(32008);
        enabledTypes.remove(32105);
        disabledTypes.add(32007);
        disabledTypes.add(32008);
        disabledTypes.add(32105);
    }

    /**
     * The same three ids are switched back on together, the reverse of disableBloodPressureRows.
     */
    private void enableBloodPressureRows() {
        enabledTypes.add(32007);
        enabledTypes.add(32008);
        enabledTypes.add(32105);
        disabledTypes.remove(32007);
        disabledTypes.remove(32008);
        disabledTypes.remove(32105);
    }

    /**
     * Only rows that were drawn have a subtitle, and a subtitle is never cleared when its time is
     * zero; it keeps its earlier text.
     */
    private void updateRowSyncTimes() {
        Context context = getContext();
        if (context == null) { return; }
        long syncDate;
        int[] types = getSupportedDataTypes();
        for (int dataType : types) {
            TextView subtitle = dataTypeSubtitles.get(dataType);
            if (subtitle == null) { continue; }
            syncDate = ExternalReadingSyncTask.getLastReadingTime(linkedId, dataType);
            if (syncDate > 0) {
                String date = DateUtil.formatDate(context, new Date(syncDate), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
                String text = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, date);
                subtitle.setText(text);
            }
        }
    }

    /**
     * Shows at most one alert and then resets the type to NONE, so a second call does nothing
     * until setPostLinkingAlertType runs again.
     */
    private void showPostLinkingAlert() {
        switch (postLinkingAlertType) {
            case FIRST_LINK:
                // For Health Connect, the prompt is only shown once background access is granted
                if (!isHealthConnectSource() || HealthConnectUtils.getBackgroundAccessStatus() == GRANTED) {
                    String syncNowText = getString(R.string.wp_health_links_data_switch_text);
                    String message = getString(R.string.wp_health_links_sync_enabled, syncNowText, getSourceDisplayName());
                    DialogFactory.showMessage(getContext(), message);
                }
                break;
            case HEALTH_CONNECT_ONBOARDING:
                String message = getString(R.string.wp_health_connect_app_permissions_google_fit_message);
                DialogFactory.showMessage(getContext(), message);
                break;
        }
        postLinkingAlertType = PostLinkingAlertType.NONE;
    }

    /**
     * For Health Connect, AVAILABLE requests permissions, UPDATE_REQUIRED and UNINSTALLED offer
     * the store, and any other status does nothing. For Google Fit, a stored account, linked state
     * and stored refresh token reuse the account without a new token exchange; otherwise
     * interactive sign-in starts.
     */
    private void connectSelectedSource(final Activity activity) {
        if (isHealthConnectSource()) {
            HealthConnectUtils.HealthConnectSdkStatus status = HealthConnectUtils.getSdkStatus(activity);
            switch (status) {
                case AVAILABLE:
                    requestHealthConnectPermissions();
                    break;
                case UPDATE_REQUIRED:
                case UNINSTALLED:
                    showHealthConnectInstallAlert(activity, status);
                    break;
            }
        } else {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            boolean linked = healthDataStore.isSyncForCurrentUser();
            boolean noRefreshToken = StringUtils.isNullOrEmpty(healthDataStore.getRefreshToken());
            if (account != null && linked && !noRefreshToken) {
                onGoogleFitSignedIn(activity, account, false);
                return;
            }
            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN_ACTIVITY);
        }
    }

    /**
     * Also writes the connected field, which the options menu and help text read; the Health
     * Connect link button text depends on the SDK status and stays empty for other statuses.
     */
    private void updateConnectionButtons(Activity activity, boolean connected) {
        this.connected = connected;
        if (connected) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            disconnectButton.setText(getString(R.string.wp_health_links_unlink_account_button, getSourceDisplayName()));
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.VISIBLE);
            } else {
                googleFitContainer.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.GONE);
            }
        } else {
            connectedButtonSet.setVisibility(View.GONE);
            if (isHealthConnectSource()) {
                linkHealthConnectButton.setVisibility(View.VISIBLE);
                String text = "";
                switch (HealthConnectUtils.getSdkStatus(activity)) {
                    case AVAILABLE:
                        String sourceName = getString(R.string.wp_health_connect_name);
                        text = getString(R.string.wp_health_links_link_account_button, sourceName);
                        break;
                    case UNINSTALLED:
                        text = getString(R.string.wp_install_health_connect_button);
                        break;
                    case UPDATE_REQUIRED:
                        text = getString(R.string.wp_update_health_connect_button);
                }
                linkHealthConnectButton.setText(text);
            } else {
                googleFitContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs that the disclosure was shown and then shows it. Declining records
     * PROMINENT_DISCLOSURE_DECLINED, flags the host and shows any pending alert. Accepting
     * launches the system request through backgroundAccessLauncher, whose result reaches
     * onBackgroundAccessResult.
     */
    private void requestBackgroundAccess() {
        AuditUtil.logFeatureMetric(HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN);
        final Set<String> permissions = PermissionProminentDisclosure.READ_HEALTH_DATA_IN_BACKGROUND.getPermissions();
        IOnProminentDisclosuresCompleted callback = new IOnProminentDisclosuresCompleted() {
            @Override
            public void onDeclined() {
                IntentLauncher.sendAuditLog(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Declined Health Connect background access prominent disclosure"));
                HealthConnectUtils.setBackgroundAccessStatus(PROMINENT_DISCLOSURE_DECLINED);
                HealthLinksActivity activity = (HealthLinksActivity) getActivity();
                if (activity != null) {
                    activity.setBackgroundAccessChanged(true);
                }
                showPostLinkingAlert();
            }

            @Override
            public void onAccepted() {
                AuditUtil.logFeatureMetric(HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED);
                HealthConnectUtils.launchBackgroundRequest(healthConnectClient, HealthLinksFragment.this, backgroundAccessLauncher, backgroundAccessCallback);
            }
        };
        PermissionUtil.showProminentDisclosures(requireActivity(), PermissionProminentDisclosure.READ_HEALTH_DATA_IN_BACKGROUND, callback);
    }

    /**
     * After the denial alert is dismissed, any pending post-linking alert is shown.
     */
    private void showBackgroundAccessDeniedDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String title = getString(R.string.wp_health_links_background_access_permission_denied_title);
        Object[] args = {MyChartManager.getApplicationName(activity), getString(R.string.wp_health_connect_name), getString(R.string.wp_launch_health_connect_button)};
        String message = getString(R.string.wp_health_links_background_access_permission_denied_message, args);
        DialogFactory.showAlert(activity, title, message, null, new DialogFactory.DismissCallback() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                showPostLinkingAlert();
            }

            @Override
            public void onButtonClicked(final DialogInterface dialog, final int which) {/* no action*/}
        });
    }

    /**
     * For each requested type with a record class, a granted read permission enables it;
     * otherwise, when disableUnpermitteds is set and the type is not already enabled, it is
     * disabled. Example: requested {A,B}, only A granted, B undecided: A is enabled, B is
     * disabled, and updated becomes true.
     */
    public void applyGrantedPermissions(final Set<String> grantedPermissions, final boolean disableUnpermitteds) {
        boolean updated = false;
        for (final Integer dataType : requestedTypes) {
            KClass recordClass = HealthReadingMapper.getRecordClass(dataType);
            if (recordClass == null) { continue; }
            String permission = HealthPermission.getReadPermission(recordClass);
            if (grantedPermissions.contains(permission)) {
                boolean enabledChange = enabledTypes.add(dataType);
                boolean disabledChange = disabledTypes.remove(dataType);
                if (enabledChange || disabledChange) {
                    updated = true;
                }
            } else if (disableUnpermitteds && !enabledTypes.contains(dataType)) {
                if (disabledTypes.add(dataType)) {
                    updated = true;
                }
            }
        }

        // The sync job is rescheduled only when a set changed and the user is linked.
        if (updated && healthDataStore.isSyncForCurrentUser()) {
            saveConnectionState();
        }

        // Present background permission means GRANTED; absent after an earlier GRANTED means
        // PERMISSION_DECLINED; any other case leaves the status alone and returns without flagging
        // the host.
        if (grantedPermissions.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
            HealthConnectUtils.setBackgroundAccessStatus(GRANTED);
        } else if (HealthConnectUtils.getBackgroundAccessStatus() == GRANTED) {
            HealthConnectUtils.setBackgroundAccessStatus(PERMISSION_DECLINED);
        } else {
            return;
        }
        HealthLinksActivity activity = (HealthLinksActivity) getActivity();
        if (activity != null) {
            activity.setBackgroundAccessChanged(true);
        }
    }

    /**
     * Skips the fetch when the account was cached in onCreate. For Google Fit with Health Connect
     * enabled, the Health Connect account is loaded as well and the initialSyncPending gate makes
     * the page wait for both.
     */
    private void fetchExternalAccountData() {
        if (hasExternalAccount) { return; }
        FlowsheetReadingsSyncer.loadAccount(healthDataStore.getLinkedId(), source, dataLoadCallback);
        if (source == GOOGLE_FIT && HealthConnectUtils.isHealthConnectEnabled(getContext())) {
            initialSyncPending = false;
            // Also load the Health Connect account so onboarding can be offered
            FlowsheetReadingsSyncer.loadAccount("", HEALTH_CONNECT, syncCallback);
        }
    }

    /**
     * Builds the job extras from the current fields. The refresh token is left out for Health
     * Connect, and the enabled and disabled arrays are written only when non-empty, because
     * toIntArray returns null for an empty set. Wifi-only is stored as 1 or 0.
     */
    private PersistableBundle buildSyncJobBundle(final ExternalAccountInfo account) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        if (!isHealthConnectSource()) {
            extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        }
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", account.getMaxSyncDays());
        int[] enabledDataTypes = getEnabledDataTypes();
        if (enabledDataTypes != null && enabledDataTypes.length > 0) {
            extras.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledDataTypes);
        }
        int[] disableDataTypes = getDisabledDataTypes();
        if (disableDataTypes != null && disableDataTypes.length > 0) {
            extras.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disableDataTypes);
        }
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", this.wifiOnly ? 1 : 0);
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", HealthDataSyncScheduler.serializeUnitMap(account));
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", orgId);
        extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", wprId);
        // The source goes in as its integer value so the job can tell Google Fit and Health
        // Connect apart.
        extras.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", source.getValue());
        return extras;
    }

    /**
     * With no cached account nothing is scheduled, so settings changes made before the account
     * loads are not persisted here.
     */
    private void scheduleBackgroundSync() {
        ExternalAccountInfo account = ExternalAccountCache.getAccountForSource(source);
        if (account == null) { return; }
        healthDataStore.scheduleSync(buildSyncJobBundle(account));
    }

    /**
     * Remembers which source the store was syncing, cancels that job, and sets pendingOnboarding
     * so that disconnecting the old source goes on to connect the selected one.
     */
    private void startOnboardingLink(Activity activity) {
        FlowsheetReadingExternalSource lastSource = healthDataStore.getCurrentExternalSource();
        healthDataStore.cancelSync();
        pendingOnboarding = true;
        startSourceLink(activity, lastSource);
    }

    /**
     * Google Fit passes through a silent sign-in before being disconnected; any other source is
     * disconnected directly.
     */
    private void startSourceLink(Activity activity, FlowsheetReadingExternalSource source) {
        if (source == GOOGLE_FIT) {
            checkGoogleFitSignIn(activity);
        } else {
            onSourceLinked(activity, source);
        }
    }

    /**
     * Passing false disconnects the given source; when onboarding is pending, the flag is cleared
     * before connecting so this only happens once.
     */
    private void onSourceLinked(Activity activity, FlowsheetReadingExternalSource source) {
        setConnectedState(activity, false, false, source);
        if (pendingOnboarding) {
            pendingOnboarding = false;
            connectSelectedSource(activity);
        }
    }

    /**
     * The onboarding alert wins over the first-link prompt and consumes the onboarding workflow;
     * otherwise the first-link prompt is chosen only while its preference flag allows it.
     */
    private void setPostLinkingAlertType() {
        if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            sourceWorkflow = SourceWorkflow.OTHER;
            postLinkingAlertType = PostLinkingAlertType.HEALTH_CONNECT_ONBOARDING;
        } else if (shouldShowFirstTimePrompt()) {
            postLinkingAlertType = PostLinkingAlertType.FIRST_LINK;
        }
    }

    /**
     * Reading the flag also clears it. Example: both keys unset read as true, so this key is set
     * false and true is returned; the next call returns false. If the second key was false, it is
     * removed and false is returned.
     */
    private boolean shouldShowFirstTimePrompt() {
        String showFragmentKey = Preferences.getUserPrefix() + "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_SHOW_FIRST_TIME_PROMPT";
        if (!Preferences.getBoolean(showFragmentKey, true)) { return false; }
        Preferences.putBoolean(showFragmentKey, false);
        String showPromptKey = Preferences.getUserPrefix() + "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";
        if (!Preferences.getBoolean(showPromptKey, true)) {
            Preferences.remove(showPromptKey);
            return false;
        }
        return true;
    }

    // ---- Google Fit ----

    private void checkGoogleFitSignIn(final Activity activity) {
        // The result goes to onGoogleFitConnectResult, which decides whether to carry on with
        // disconnecting Google Fit.
        googleSignInClient.silentSignIn().addOnCompleteListener(activity, result -> onGoogleFitConnectResult(activity, result));
    }

    /**
     * The task result is ignored; tokens are cleared, the stored linked id reloaded and the job
     * cancelled before reconnecting, so connectSelectedSource works from fresh state.
     */
    private void onSignInCompleted(final Activity activity, final Task<?> task) {
        resetSyncState();
        linkedId = healthDataStore.getLinkedId();
        healthDataStore.cancelSync();
        connectSelectedSource(activity);
    }

    private void onGoogleFitConnectResult(final Activity activity, final Task<?> task) {
        Exception e = task.getException();
        ApiException apiException = (ApiException) e;
        boolean taskDone = task.isSuccessful();
        // Only an unsuccessful task carrying an ApiException whose status code is not 4 counts as
        // a failure and just reveals the content; success, status 4 or no exception all go on to
        // disconnect.
        boolean connectFailure = !taskDone && apiException != null && apiException.getStatus().getStatusCode() != 4;
        if (connectFailure) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            resetSyncState();
            onSourceLinked(activity, GOOGLE_FIT);
        }
    }

    /**
     * On success the tokens are requested; on ApiException the error is handed to GoogleFitHelper
     * and the Google Fit state is set to disconnected.
     */
    private void handleSignInResult(final Activity activity, final Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            onGoogleFitSignedIn(activity, account, true);
        } catch (ApiException e) {
            GoogleFitHelper.handleSignInError(activity, orgId, e);
            setConnectedState(activity, false, false, GOOGLE_FIT);
        }
    }

    /**
     * First re-enables disabled types whose scope was just granted, then disables any enabled type
     * whose scope is missing or unmapped. Example: old scopes {S1}, new {S1,S2}, disabled T2 with
     * S2: T2 is re-enabled; an enabled T3 with scope S3 is disabled.
     */
    private void onGoogleFitSignedIn(Activity activity, final GoogleSignInAccount account, boolean requestTokens) {
        if (account.getAccount() == null) {
            setConnectedState(activity, false, false, GOOGLE_FIT);
            return;
        }
        Set<Scope> latestScopes = account.getGrantedScopes();
        // An empty snapshot means there is no baseline, so nothing is re-enabled on this pass.
        if (!grantedScopes.isEmpty()) {
            Set<Integer> replacedScopes = new HashSet<>();
            for (final Integer type : disabledTypes) {
                GoogleFitScope fitScope = HealthReadingMapper.getGoogleFitScope(type);
                if (fitScope == null) { continue; }
                Scope scope = fitScope.getScope();
                if (!grantedScopes.contains(scope) && latestScopes.contains(scope)) {
                    replacedScopes.add(type);
                }
            }
            for (final Integer type : replacedScopes) {
                enabledTypes.add(type);
                disabledTypes.remove(type);
            }
            grantedScopes.clear();
        }

        grantedScopes.addAll(latestScopes);
        Set<Integer> removedScopes = new HashSet<>();
        for (final Integer type : enabledTypes) {
            GoogleFitScope fitScope = HealthReadingMapper.getGoogleFitScope(type);
            if (fitScope == null) {
                removedScopes.add(type);
                continue;
            }
            Scope scope = fitScope.getScope();
            if (!grantedScopes.contains(scope)) {
                removedScopes.add(type);
            }
        }
        for (final Integer type : removedScopes) {
            enabledTypes.remove(type);
            disabledTypes.add(type);
        }
        updateSwitchStates();
        accountName = account.getEmail();
        final String authCode = account.getServerAuthCode();
        // Without a token request or an auth code, the user is marked connected but no sync is
        // scheduled straight away.
        if (!requestTokens || StringUtils.isNullOrEmpty(authCode)) {
            setConnectedState(activity, true, false, GOOGLE_FIT);
        } else {
            // On a failed exchange the error alert finishes the activity when dismissed; on
            // success the tokens are stored and the state is applied with an immediate sync.
            GoogleFitHelper.requestTokens(orgId, clientId, clientSecret, authCode, new GoogleFitHelper.TokenListener() {
                @Override
                public void onError() {
                    DialogFactory.showErrorAlert(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogFactory.DismissCallback() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            activity.finish();
                        }

                        @Override
                        public void onButtonClicked(final DialogInterface dialog, final int which) {/* no action*/}
                    });
                }

                @Override
                public void onSuccess(final GoogleFitTokenResult tokenResult) {
                    refreshToken = tokenResult.getRefreshToken();
                    accessToken = tokenResult.getAccessToken();
                    tokenExpiration = tokenResult.getExpirationTime();
                    setConnectedState(activity, true, true, GOOGLE_FIT);
                }
            });
        }
    }

    // ---- Health Connect ----

    private void onHealthConnectPermissionsResult(final Set<String> permissions) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean linked = healthDataStore.isSyncForCurrentUser();
        boolean needsBackgroundAccess = false;
        if (!linked) {
            if (permissions.isEmpty()) {
                DialogFactory.showAlert(activity,
                        getString(R.string.wp_health_links_permissions_denied_title, getSourceDisplayName()),
                        getString(R.string.wp_health_links_permissions_denied_message, getSourceDisplayName(),
                                getString(R.string.wp_launch_health_connect_button)),
                        null,
                        new DialogFactory.DismissCallback() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                grantPermissionsAndConnect(permissions, activity, false);
                            }

                            @Override
                            public void onButtonClicked(final DialogInterface dialog, final int which) {/* no action*/}
                        });
            } else {
                grantPermissionsAndConnect(permissions, activity, false);
                verifyHealthConnectPermissions();
            }
        } else {
            if (!enabledTypes.isEmpty()
                    && HealthConnectUtils.getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN) {
                needsBackgroundAccess = true;
            }
            grantPermissionsAndConnect(permissions, activity, !needsBackgroundAccess);
            if (needsBackgroundAccess) {
                requestBackgroundAccess();
            }
        }
    }

    /**
     * An empty result means the background permission was declined and the denial dialog explains
     * how to grant it later; either way the host is told background access changed.
     */
    private void onBackgroundAccessResult(Set<String> permissions) {
        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        if (permissions.isEmpty()) {
            IntentLauncher.sendAuditLog(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Declined Health Connect background access permission"));
            HealthConnectUtils.setBackgroundAccessStatus(PERMISSION_DECLINED);
            showBackgroundAccessDeniedDialog();
        } else {
            AuditUtil.logFeatureMetric(HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED);
            IntentLauncher.sendAuditLog(new AuditLogEntry(AuditUtil.LogType.PatientEnteredFlowsheet, AuditUtil.CommandActionType.Put, "Granted Health Connect background access permission"));
            HealthConnectUtils.setBackgroundAccessStatus(GRANTED);
            showPostLinkingAlert();
        }

        ((HealthLinksActivity) activity).setBackgroundAccessChanged(true);
    }

    /**
     * disableUnpermitteds is always true here, so requested types that are not granted and not
     * already enabled become disabled before Health Connect is connected.
     */
    private void grantPermissionsAndConnect(final Set<String> grantedPermissions, Activity activity, boolean useUnavailableMessages) {
        applyGrantedPermissions(grantedPermissions, true);
        applyConnectionState(activity, true, false, HEALTH_CONNECT, useUnavailableMessages);
    }

    private void launchHealthConnectOnboarding() {
        DeepLinkRequest deepLinkRequest = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null);
        DeepLinkManager.executeDeepLinkForResult(requireContext(), deepLinkRequest, REQUEST_CODE_HEALTH_CONNECT_ONBOARDING, this);
    }

    /**
     * The client is created lazily, and if creation throws nothing is requested. Only types that
     * are neither enabled nor disabled are asked for, so earlier answers are not requested twice.
     */
    private void requestHealthConnectPermissions() {
        if (healthConnectClient == null) {
            try {
                healthConnectClient = HealthConnectClient.getOrCreate(requireContext());
            } catch (Exception e) {
                return;
            }
        }

        // Only request permissions for types that haven't been enabled or disabled yet
        Set<Integer> permissionsToRequest = new HashSet<>();
        for (final Integer type : requestedTypes) {
            if (!enabledTypes.contains(type) && !disabledTypes.contains(type)) {
                permissionsToRequest.add(type);
            }
        }

        HealthConnectUtils.requestHealthPermissions(permissionsToRequest, healthConnectClient, this, permissionLauncher, permissionCallback);
    }

    /**
     * Needs the current server for the brand name. The positive button opens the store and its
     * result re-enters through onActivityResult; the negative button disconnects Health Connect
     * through startSourceLink.
     */
    private void showHealthConnectInstallAlert(Activity activity, HealthConnectUtils.HealthConnectSdkStatus status) {
        if (WebServer.currentServer == null) { return; }
        int messageRes;
        switch (status) {
            case UNINSTALLED:
                messageRes = R.string.wp_install_health_connect_alert;
                break;
            case UPDATE_REQUIRED:
                messageRes = R.string.wp_update_health_connect_alert;
                break;
            default:
                return;

        }
        DialogFactory.showConfirmation(activity,
                null,
                getString(messageRes, WebServer.currentServer.getMyChartBrandName()),
                getString(R.string.wp_generic_continue),
                getString(R.string.wp_generic_cancel),
                new DialogFactory.DialogCallback() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        startSourceLink(activity, HEALTH_CONNECT);
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        startActivityForResult(HealthConnectUtils.getPlayStoreIntent(), REQUEST_CODE_STORE_ACTIVITY);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {/* no action */}
                }
        );
    }

    /**
     * Scopes come from requestedTypes, so this must run after loadDataTypeStates. Passing true to
     * requestServerAuthCode asks Google to issue a refresh token on each code exchange.
     */
    private void configureGoogleSignIn(Context context) {
        Set<GoogleFitScope> scopes = new HashSet<>();
        for (final Integer type : requestedTypes) {
            GoogleFitScope fitScope = HealthReadingMapper.getGoogleFitScope(type);
            if (fitScope != null) {
                scopes.add(fitScope);
            }
        }

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestServerAuthCode(clientId, true);

        // requestScopes takes one scope plus varargs, so the set is split: with three scopes,
        // first takes one and rest holds the other two.
        if (!scopes.isEmpty()) {
            Scope first = null;
            Scope[] rest = new Scope[scopes.size() - 1];
            int index = 0;
            for (final GoogleFitScope scope : scopes) {
                if (first == null) {
                    first = scope.getScope();
                } else {
                    rest[index] = scope.getScope();
                    index++;
                }
            }
            gsoBuilder.requestScopes(first, rest);
        }
        googleSignInClient = GoogleSignIn.getClient(context, gsoBuilder.build());
    }

    // ---- Button click handlers ----

    private void onDataTypeSwitchToggled(int type, final Activity activity, final SwitchCompat rowSwitch, final View row) {
        GoogleFitScope fitScope = HealthReadingMapper.getGoogleFitScope(type);
        if (fitScope == null) { return; }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) { return; }
        if (WebServer.currentServer == null) { return; }
        boolean enabled = rowSwitch.isChecked();
        rowSwitch.setChecked(!enabled);
        // Turning a type on with its scope already granted enables it at once; otherwise a dialog
        // offers to refresh the account, and declining unchecks the switch again.
        if (!enabled) {
            boolean hasPermissions = GoogleSignIn.hasPermissions(account, fitScope.getScope());
            if (hasPermissions) {
                onDataTypeChecked(type);
            } else {
                Object[] formatArgs = {MyChartManager.getApplicationName(activity), HealthReadingMapper.getRowName(type, activity), WebServer.currentServer.getMyChartBrandName()};
                String title = activity.getString(R.string.wp_google_fit_missing_permissions_title);
                String message = activity.getString(R.string.wp_google_fit_missing_permissions_message, formatArgs);
                DialogFactory.showConfirmation(activity, title, message, null, null, new DialogFactory.DialogCallback() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        rowSwitch.setChecked(false);
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        refreshGoogleFitAccount(activity);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {/* no action */}
                });
            }
        } else {
            onDataTypeUnchecked(type);
        }
    }

    /**
     * Blood-pressure types enable the whole group; others move just their own id. Both paths
     * reschedule the job.
     */
    private void onDataTypeChecked(final int type) {
        if (FlowsheetHelper.isBloodPressureType(type)) {
            enableBloodPressureRows();
        } else {
            enabledTypes.add(type);
            disabledTypes.remove(type);
        }
        saveConnectionState();
    }

    private void onDataTypeUnchecked(final int type) {
        if (FlowsheetHelper.isBloodPressureType(type)) {
            disableBloodPressureRows();
        } else {
            enabledTypes.remove(type);
            disabledTypes.add(type);
        }
        saveConnectionState();
    }

    /**
     * A dismissed background card skips the background checks and only shows the pending alert;
     * otherwise a declined permission shows the denial dialog, a granted one the alert, and any
     * other status starts the disclosure.
     */
    private void verifyHealthConnectPermissions() {
        if (HealthConnectUtils.isBackgroundCardDismissed()) {
            showPostLinkingAlert();
            return;
        }
        switch (HealthConnectUtils.getBackgroundAccessStatus()) {
            case PERMISSION_DECLINED:
                showBackgroundAccessDeniedDialog();
                break;
            case GRANTED:
                showPostLinkingAlert();
                break;
            default:
                requestBackgroundAccess();
        }

    }

    /**
     * The current source is disconnected; callers use this after a disconnect confirmation or a
     * sync result that needs relinking.
     */
    private void restartSourceConnection(final Activity activity) {
        startSourceLink(activity, source);
    }

    /**
     * Both link buttons go through the existing-connection check before connecting.
     */
    private void onSourceLinkClicked(Activity activity, View view) {
        showExistingConnectionDialog(activity);
    }

    private void onLinkHealthConnectClicked(Activity activity, View view) {
        showExistingConnectionDialog(activity);
    }

    /**
     * Deep-links to Health Connect settings; on return onActivityResult requests permissions
     * again.
     */
    private void onManageHealthConnectClicked(Activity activity, View view) {
        DeepLinkRequest deepLinkRequest = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS, null);
        DeepLinkManager.executeDeepLinkForResult(activity, deepLinkRequest, REQUEST_CODE_HEALTH_CONNECT_SETTINGS, this);
    }

    /**
     * Connects directly when there is no person, the user is already linked or no sync is
     * scheduled. Otherwise it warns that another source's sync is scheduled, and overriding runs
     * startOnboardingLink to replace it.
     */
    private void showExistingConnectionDialog(final Activity activity) {
        if (WebServer.currentServer == null) {
            return;
        }
        MyChartPerson person = PersonProvider.getCurrentPerson();
        if (person == null || healthDataStore.isSyncForCurrentUser() || !healthDataStore.isScheduled()) {
            connectSelectedSource(activity);
            return;
        }
        String title = getString(R.string.wp_health_links_existing_connection_title);
        String sourceName = getSourceDisplayName();
        // The other source's name comes from whatever source the store is currently syncing.
        String otherSourceName = getString(healthDataStore.getCurrentExternalSource() == HEALTH_CONNECT ? R.string.wp_health_connect_name : R.string.wp_google_fit_name);
        String message = getString(R.string.wp_health_links_existing_connection_message,
                MyChartManager.getApplicationName(activity),
                sourceName,
                otherSourceName,
                person.getFullname(),
                WebServer.currentServer.getOrganizationName());
        DialogFactory.showConfirmation(activity, title, message,
                getString(R.string.wp_health_links_override_existing_connection_button),
                getString(R.string.wp_health_links_leave_as_is_button),
                new DialogFactory.DialogCallback() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {/* no action */}

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        startOnboardingLink(activity);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {/* no action */}
                });
    }

    private void onDisconnectClicked(Activity activity, View view) {
        showDisconnectCurrentAccountDialog(activity);
    }

    /**
     * Needs both a current server and a person for the message; confirming disconnects the current
     * source.
     */
    private void showDisconnectCurrentAccountDialog(final Activity activity) {
        MyChartPerson person = PersonProvider.getCurrentPerson();
        if (WebServer.currentServer == null || person == null) {
            return;
        }
        String title = getString(R.string.wp_health_links_disconnect_current_account_title);
        String message = getString(R.string.wp_health_links_disconnect_current_account_message,
                MyChartManager.getApplicationName(activity),
                getSourceDisplayName(),
                person.getFullname(),
                WebServer.currentServer.getOrganizationName());
        DialogFactory.showConfirmation(activity, title, message,
                getString(R.string.wp_health_links_disconnect_current_account_button),
                getString(R.string.wp_health_links_leave_as_is_button),
                new DialogFactory.DialogCallback() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {/* no action */}

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        restartSourceConnection(activity);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {/* no action */}
                });
    }

    /**
     * Shows the post-linking alert as soon as linking completes.
     */
    private void setConnectedState(final Activity activity, final boolean connected, final boolean syncNow, final FlowsheetReadingExternalSource source) {
        applyConnectionState(activity, connected, syncNow, source, true);
    }

    /**
     * Applies a connection state for the provided {@code source}, updating the UI and stored settings.
     *
     * @param activity The host activity.
     * @param connected The new connected state for the provided source.
     * @param syncNow If {@code true}, the background sync job is scheduled right away.
     * @param source The source whose connection state is being applied.
     * @param useUnavailableMessages If {@code true}, the post-linking alert is shown once linking completes.
     */
    private void applyConnectionState(final Activity activity, final boolean connected, final boolean syncNow, final FlowsheetReadingExternalSource source, boolean useUnavailableMessages) {
        // Switch to Health Connect when Google Fit is disconnected and Health Connect is available
        if (!pendingOnboarding) {
            // Disconnecting Google Fit while a Health Connect account is available moves the
            // source to Health Connect before the buttons and header are redrawn.
            boolean googleFitDisconnected = !connected && source == GOOGLE_FIT;
            boolean healthConnectAvailable = HealthConnectUtils.isHealthConnectEnabled(activity) && ExternalAccountCache.getAccountForSource(HEALTH_CONNECT) != null;
            if (googleFitDisconnected && healthConnectAvailable) {
                broadcastPlatformChange(activity, HEALTH_CONNECT);
                updateConnectionButtons(activity, connected);
                updateSourceHeader();
            } else {
                updateConnectionButtons(activity, connected);
            }
        }
        updateHelpText();
        rootView.setVisibility(View.VISIBLE);
        ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
        // Without cached account info the method stops here, after the help text and root
        // visibility are updated.
        if (accountInfo == null) { return; }
        String prefsKey = FlowsheetHelper.getLinkedUserKey(source);
        if (connected) {
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow);
            if (!StringUtils.isNullOrEmpty(accountName)) {
                syncSourceText.setText(accountName);
            }
            dataSwitchRoot.setVisibility(View.VISIBLE);
            // An account that is already linked and connected on the server reuses the stored
            // linked id instead of linking again.
            boolean linkedOnServer = accountInfo.getLinkInformation().isLinked();
            boolean syncEnabled = accountInfo.getLinkInformation().isConnected();
            if (linkedOnServer && syncEnabled && StringUtils.isNullOrEmpty(linkedId)) {
                linkedId = healthDataStore.getLinkedId();
            }
            if (linkedOnServer && syncEnabled && !StringUtils.isNullOrEmpty(linkedId)) {
                refreshSyncTimestamps();
                // The concatenated organisation and account id marks the current user as linked
                // for this source.
                Preferences.putString(prefsKey, orgId + wprId);
                if (syncNow) {
                    scheduleBackgroundSync();
                }
                availableRowsRoot.setVisibility(View.VISIBLE);
                setPostLinkingAlertType();
                if (useUnavailableMessages) {
                    showPostLinkingAlert();
                }
            }
            // With no linked id the source is linked on the server first; the rows are made
            // INVISIBLE rather than GONE so the layout keeps its space until the reply arrives.
            if (StringUtils.isNullOrEmpty(linkedId)) {
                availableRowsRoot.setVisibility(View.INVISIBLE);
                FlowsheetReadingsSyncer.linkSource(activity, source, new LinkExternalAccountListener() {
                    @Override
                    public void onFailure(CustomObjectError e) {
                        availableRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(e, true);
                    }

                    @Override
                    public void onSuccess(String linkedId) {
                        HealthLinksFragment.this.linkedId = linkedId;
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        refreshSyncTimestamps();
                        // A fresh link sets the skip-initial-sync flag; a manual syncNow sets it
                        // back to false.
                        Preferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        Preferences.putString(prefsKey, orgId + wprId);
                        accountInfo.getLinkInformation().setLinked(true);
                        accountInfo.getLinkInformation().setConnected(true);
                        // The connection-status extra is 1 after linking and -1 after unlinking.
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        syncSucceeded = true;
                        try {
                            if (!StringUtils.isNullOrEmpty(accessToken)) {
                                GoogleFitHelper.saveAccessToken(HealthLinksFragment.this.linkedId, accessToken, tokenExpiration);
                            }
                        } catch (Exception e) {
                            Optional.ofNullable(getContext()).ifPresent(GoogleFitHelper::showStorageError);
                        }
                        scheduleBackgroundSync();
                        availableRowsRoot.setVisibility(View.VISIBLE);
                        setPostLinkingAlertType();
                        if (useUnavailableMessages) {
                            showPostLinkingAlert();
                        }
                    }
                });
            }
        } else {
            // Disconnecting cancels the job and drops the linked-user key before the server
            // unlink, so no more background syncs run for this source.
            healthDataStore.cancelSync();
            Preferences.remove(prefsKey);
            if (sourceWorkflow != SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                refreshDataTypeRows(activity);
            }
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow_dotted);
            syncSourceText.setText(getSourceDisplayName());
            dataSwitchRoot.setVisibility(View.GONE);
            // During onboarding the old source is unlinked without a callback and linkedId is
            // cleared at once, so the following connect links afresh.
            if (sourceWorkflow == SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                linkedId = null;
                FlowsheetReadingsSyncer.unlinkSource(activity, source, null);
            } else if (!StringUtils.isNullOrEmpty(linkedId)) {
                FlowsheetReadingsSyncer.unlinkSource(activity, source, new UnlinkExternalAccountListener() {
                    @Override
                    public void onSucceeded() {
                        linkedId = null;
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        accountInfo.getLinkInformation().setLinked(false);
                        accountInfo.getLinkInformation().setConnected(false);
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", -1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                    }

                    @Override
                    public void onFailure(CustomObjectError e) {
                        onWebServiceTaskFailed(e, true);
                    }
                });
            }
            availableRowsRoot.setVisibility(View.GONE);
        }
        // Forces onCreateOptionsMenu to run again so the sync item matches the new connected
        // state.
        activity.invalidateOptionsMenu();
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * The server unlink and the slide-out animation start together; the row is removed when the
     * animation ends whatever the server answers, while the cached device list is changed only on
     * success.
     */
    private void removeLinkedDevice(final Activity activity, final LinkedDevice device, final LinearLayout view) {
        ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
        final List<LinkedDevice> devices = accountInfo != null ? accountInfo.getLinkedDevices() : new ArrayList<>();
        FlowsheetReadingsSyncer.unlinkDevice(activity, device, new UnlinkExternalAccountListener() {
            @Override
            public void onSucceeded() {
                devices.remove(device);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                if (devices.isEmpty()) {
                    linkedDevicesHeader.setVisibility(View.GONE);
                    ((HealthLinksActivity) activity).setDataChanged(true);
                }
            }

            @Override
            public void onFailure(CustomObjectError e) { /*do nothing*/ }
        });
        // The width is read before animating, so the row slides left by its own width over 500 ms.
        final float width = view.getWidth();
        view.animate()
                .translationXBy(-width)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) { /*do nothing*/ }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        linkedDevicesRoot.removeView(view);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) { /*do nothing*/ }

                    @Override
                    public void onAnimationRepeat(final Animator animation) { /*do nothing*/ }
                });
    }

    /**
     * Updates the local source before broadcasting, so code run after this call already sees the
     * new platform; the source goes out as its integer value in string form.
     */
    private void broadcastPlatformChange(Context context, FlowsheetReadingExternalSource source) {
        this.source = source;
        Intent intent = new Intent("UPDATE_DEVICE_PLATFORM");
        intent.putExtra("devicePlatform", String.valueOf(source.getValue()));
        BroadcastManager.sendLocalBroadcast(context, intent);
    }

    private int[] getEnabledDataTypes() {
        return toIntArray(enabledTypes);
    }

    private int[] getDisabledDataTypes() {
        return toIntArray(disabledTypes);
    }

    /**
     * Returns an empty array rather than null when there is no account or no row ids, so callers
     * can loop over it directly.
     */
    private int[] getSupportedDataTypes() {
        ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
        if (accountInfo == null) {
            return new int[0];
        }
        int[] allTypes = accountInfo.getRowIds();
        return allTypes != null && allTypes.length != 0 ? FlowsheetHelper.filterSupportedTypes(allTypes) : new int[0];
    }

    /**
     * Returns null for an empty set, which callers must handle; the element order follows HashSet
     * iteration order.
     */
    private int[] toIntArray(final Set<Integer> set) {
        if (set.isEmpty()) { return null; }
        int[] array = new int[set.size()];
        int index = 0;
        for (final Integer value : set) {
            array[index] = value;
            index++;
        }
        return array;
    }

    /**
     * The container takes the click, so the switch value is inverted here and the new setting is
     * written into a rescheduled job.
     */
    private void onDataSwitchClicked(View v) {
        wifiOnly = !dataSwitch.isChecked();
        dataSwitch.setChecked(wifiOnly);
        saveConnectionState();
    }

    /**
     * Returns an empty string while detached, so format strings still get an argument.
     */
    private String getSourceDisplayName() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        return HealthConnectUtils.getSourceName(context, source);
    }

    public boolean isSyncSucceeded() {
        return syncSucceeded;
    }

    /**
     * When shouldFinish is set, the activity finishes after the result is reported, and messages
     * use toasts because the view is going away.
     */
    public void syncNow(final boolean shouldFinish) {
        final Activity activity = getActivity();
        if (activity == null) { return; }
        if (WebServer.currentServer == null) {
            return;
        }
        // syncing guards against overlapping syncs and is cleared in both callbacks, or when there is
        // no account to sync.
        if (syncing) { return; }
        syncing = true;
        // A manual sync clears the skip-initial-sync flag that a fresh link sets.
        Preferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
        showSyncingState();
        this.rootView.setVisibility(View.INVISIBLE);
        if (!isHealthConnectSource() && StringUtils.isNullOrEmpty(refreshToken)) {
            refreshToken = healthDataStore.getRefreshToken();
        }
        final View view = getView();
        final ExternalAccountInfo accountInfo = ExternalAccountCache.getAccountForSource(source);
        final String appName = WebServer.currentServer.getMyChartBrandName();
        // With no account the guard is released and the content restored before returning, since
        // no callback will arrive to do it.
        if (accountInfo == null) { syncing = false; showContentView(); return; }
        SyncCallback callback = new SyncCallback() {
            @Override
            public void onReadingsReceived(Map readings, Map results) {
                // The readings returned by the sync task are uploaded to the server, and the
                // upload results are then combined with the sync results.
                FlowsheetReadingsSyncer.syncReadings(MyChartManager.getUrlForWebServices(), linkedId, readings, true, source, (uploadResults) -> processSyncResult(activity, shouldFinish, results, appName, view, uploadResults));
            }

            // Reports a finished upload: clears the guard, flags data as changed, refreshes the
            // timestamps and turns the combined result into a message.
            private void processSyncResult(final Activity activity, final boolean shouldFinish, final Map syncResults, final String appName, final View view, final Map uploadResults) {
                syncing = false;
                ((HealthLinksActivity) activity).setDataChanged(true);
                if (!shouldFinish) {
                    showContentView();
                }
                String healthAppName = MyChartManager.getApplicationName(activity);
                FlowsheetReadingsSyncResult result = HealthDataSyncService.computeSyncResult(uploadResults, syncResults, linkedId, source);
                refreshSyncTimestamps();
                String message;
                // On success the reload-readings extra is set so the caller refreshes its
                // readings.
                if (result == FlowsheetReadingsSyncResult.SUCCESS) {
                    resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_RELOAD_READINGS", true);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    message = getString(R.string.wp_health_links_sync_now_message, getSourceDisplayName(), appName);
                    if (!shouldFinish && view != null) {
                        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    switch (result) {
                        case FAILURE:
                            message = getString(R.string.wp_background_sync_failure_message, healthAppName);
                            break;
                        case PARTIAL_SUCCESS:
                            message = getString(R.string.wp_background_sync_partial_success_message, healthAppName);
                            break;
                        case INVALID_DATA:
                            message = getString(R.string.wp_background_sync_invalid_data_message, healthAppName);
                            break;
                        // DISCONNECTED and BAD_VERSION also disconnect the source, so the user has
                        // to link again.
                        case DISCONNECTED:
                            restartSourceConnection(activity);
                            message = getString(R.string.wp_health_links_disconnected_another_device, getSourceDisplayName(), appName);
                            break;
                        case TIMEOUT:
                            message = getString(R.string.wp_background_sync_network_error_message, healthAppName);
                            break;
                        case BAD_VERSION:
                            restartSourceConnection(activity);
                            message = getString(R.string.wp_background_sync_upgrade_message, healthAppName);
                            break;
                        default:
                            message = "";
                    }
                    if (shouldFinish) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        DialogFactory.showMessage(activity, message);
                    }
                }
                // syncSucceeded is cleared after every manual sync, whatever the outcome.
                syncSucceeded = false;
                if (shouldFinish) {
                    activity.finish();
                }
            }

            @Override
            public void onSyncFinished(boolean noNewReadings) {
                syncing = false;
                syncSucceeded = false;
                if (!shouldFinish) {
                    showContentView();
                    if (noNewReadings) {
                        updateLastSyncLabel();
                    }
                }
                int messageRes = noNewReadings ? R.string.wp_health_links_sync_now_no_new_data_message : R.string.wp_health_links_sync_now_error_message;
                String message = getString(messageRes, getSourceDisplayName());
                if (!shouldFinish && view != null) {
                    Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                if (shouldFinish) {
                    activity.finish();
                }
            }
        };

        // Health Connect syncs from the device itself, while Google Fit also needs the refresh
        // token and client credentials.
        if (isHealthConnectSource()) {
            ExternalReadingSyncTask.syncHealthConnect(activity, orgId, linkedId, accountInfo.getMaxSyncDays(), getEnabledDataTypes(), accountInfo.getSyncSettings(), wifiOnly, callback);
        } else {
            ExternalReadingSyncTask.syncGoogleFit(activity, orgId, linkedId, refreshToken, clientId, clientSecret, accountInfo.getMaxSyncDays(), getEnabledDataTypes(), accountInfo.getSyncSettings(), wifiOnly, callback);
        }
    }

    /**
     * NONE means no alert is pending; setPostLinkingAlertType picks one of the others and
     * showPostLinkingAlert resets it to NONE after showing it.
     */
    private enum PostLinkingAlertType {
        NONE,
        FIRST_LINK,
        HEALTH_CONNECT_ONBOARDING
    }
}
