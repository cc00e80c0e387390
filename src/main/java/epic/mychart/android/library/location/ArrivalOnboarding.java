package epic.mychart.android.library.location;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.location.fragments.AppointmentArrivalOnboardingFragment;

/**
 * The appointment arrival onboarding: what the feature does, then the location permissions it needs.
 */
public final class ArrivalOnboarding {
    private ArrivalOnboarding() {
    }

    /**
     * The onboarding runs as a fragment in its own activity, for the given user.
     */
    public static Intent makeIntent(Context context, UserContext userContext) {
        return ComponentActivity.makeIntent(context, AppointmentArrivalOnboardingFragment.Factory.newInstance(userContext));
    }
}
