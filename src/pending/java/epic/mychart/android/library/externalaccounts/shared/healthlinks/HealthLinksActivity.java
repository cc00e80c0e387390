package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.general.CoreActivity;

import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;

/**
 * The Health Links screen: links the patient's account to Google Fit or Health Connect and shows what syncs.
 * Opened with the extra (or, from a deep link, the query parameter) "sourceWorkflow" naming the flow that led
 * here.
 */
public class HealthLinksActivity extends CoreActivity {
    public static final String EXTRA_SOURCE_WORKFLOW = "sourceWorkflow";

    /** The flow that opened the screen, and so what it does first. */
    public enum SourceWorkflow {
        OTHER("Other"),
        HEALTH_CONNECT_ONBOARDING("HealthConnectOnboarding"),
        JOB_SCHEDULER_DISCONNECT("JobSchedulerDisconnect"),
        NEW_PERMISSIONS_REQUIRED("NewPermissionsRequired"),
        REQUEST_BACKGROUND_ACCESS("RequestBackgroundAccess");

        private final String value;

        SourceWorkflow(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** @return the workflow with the value, or OTHER */
        public static SourceWorkflow getEnum(@Nullable String value) {
            for (SourceWorkflow workflow : values()) {
                if (workflow.value.equals(value)) {
                    return workflow;
                }
            }
            return OTHER;
        }
    }

    private boolean dataChanged;
    private boolean backgroundAccessChanged;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String workflow = getIntent().getStringExtra(EXTRA_SOURCE_WORKFLOW);
            Uri data = getIntent().getData();
            if (workflow == null && data != null && data.isHierarchical()) {
                workflow = data.getQueryParameter(EXTRA_SOURCE_WORKFLOW);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, HealthLinksFragment.newInstance(SourceWorkflow.getEnum(workflow)))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have changed the background-read permission in Health Connect meanwhile.
        HealthConnectUtils.refreshBackgroundAccessStatus(this, false);
    }

    /** The linked accounts or their readings changed while the screen was open. */
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The background-read status changed while the screen was open. */
    public void setBackgroundAccessChanged(boolean backgroundAccessChanged) {
        this.backgroundAccessChanged = backgroundAccessChanged;
    }
}
