/*
 * Hosts one video visit's waiting room web page in a container built in code. makeIntent stores
 * the appointment's CSN as an extra, and onCreate turns it into the page's csn parameter. The web
 * fragment is added only on first creation. The container's generated view id is kept across
 * recreation through onSaveInstanceState, so a restored fragment finds its container again.
 * Without a signed-in user the screen closes at once.
 */
package epic.mychart.android.library.telemedicine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The waiting room of a video visit: the organization's waiting room page for the appointment, in the app's
 * web view, for the signed-in user.
 */
public class TelehealthWaitingRoomActivity extends CoreActivity {
    private static final String EXTRA_CSN = "epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity#csn";
    private static final String KEY_CONTAINER_ID = "epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity#containerId";

    /**
     * Holds NO_ID until onCreate assigns an id, either restored or newly generated.
     */
    private int mContainerId = View.NO_ID;

    public static Intent makeIntent(Context context, Appointment appointment) {
        return new Intent(context, TelehealthWaitingRoomActivity.class).putExtra(EXTRA_CSN, appointment.getCsn());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserContext session = PersonProvider.getUserContext();
        // The return stops the rest of setup, so no content is set after finish.
        if (session == null) {
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        // Restored fragments are reattached by container id, so a recreated screen must reuse the
        // saved id. A fresh id would leave them with no view to attach to.
        mContainerId = savedInstanceState != null ? savedInstanceState.getInt(KEY_CONTAINER_ID, View.NO_ID) : View.NO_ID;
        if (mContainerId == View.NO_ID) {
            mContainerId = View.generateViewId();
        }
        container.setId(mContainerId);
        setContentView(container);
        // On recreation the fragment manager restores the page itself; adding again here would
        // stack a second page.
        if (savedInstanceState == null) {
            MyChartWebArgs args = new MyChartWebArgs(session, PersonProvider.getPatientContext(), "videovisitwaitingroom",
                    Collections.singletonList(new Parameter("csn", getIntent().getStringExtra(EXTRA_CSN))));
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), MyChartWebViewFragment.newInstance(args, null,
                            getString(R.string.wp_videovisit_notification_category_name), MyChartWebViewFragment.ButtonStyle.CLOSE, false))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, mContainerId);
    }
}
