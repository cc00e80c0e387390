package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;

import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.ArrayList;

import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;

/**
 * The Health Links screen: links the patient's account to Google Fit or Health Connect and shows what syncs.
 * Opened with the extra "sourceWorkflow" (or, from a deep link, the link parameter of that name) naming the flow
 * that led here.
 */
public class HealthLinksActivity extends CoreActivity {
    public static final String EXTRA_SOURCE_WORKFLOW = "sourceWorkflow";

    /** The flow that opened the screen, and so what it does first. */
    public enum SourceWorkflow {
        /**
         * These values arrive in intent extras and deep links. Changing one sends callers that use
         * the old value to OTHER.
         */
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
                // Matching is exact and case-sensitive. Null or an unknown value falls through to
                // OTHER.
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
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            String workflow = getIntent().getStringExtra(EXTRA_SOURCE_WORKFLOW);
            // Deep links carry their query as a "queryparameters" list. A missing list is treated
            // as empty.
            ArrayList<Parameter> linkParameters = IntentCompat.getParcelableArrayListExtra(getIntent(), "queryparameters", Parameter.class);
            // A deep-link parameter overrides the extra. If several are given, the last one wins.
            for (Parameter parameter : linkParameters != null ? linkParameters : new ArrayList<Parameter>()) {
                if (EXTRA_SOURCE_WORKFLOW.equals(parameter.getName())) {
                    workflow = parameter.getValue();
                }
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
