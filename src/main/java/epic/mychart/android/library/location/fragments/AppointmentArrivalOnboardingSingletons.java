/*
 * Holds one shared composable lambda that draws the onboarding header image. The static
 * headerImageLambda wraps HeaderImageContent.INSTANCE under a fixed key, and getHeaderImageLambda
 * hands it out. Each call goes through invoke into render, which either skips or draws
 * BasicHeaderImageView with the onboarding drawable.
 */
package epic.mychart.android.library.location.fragments;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageViewKt;

import epic.mychart.android.library.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/* compiled from: AppointmentArrivalOnboardingFragment.kt */
public final class AppointmentArrivalOnboardingSingletons {
    public static final AppointmentArrivalOnboardingSingletons INSTANCE = new AppointmentArrivalOnboardingSingletons();
    /**
     * The same key is passed to traceEventStart in render, so the lambda instance and its trace
     * event share one identifier.
     */
    public static Function3 headerImageLambda = ComposableLambdaKt.composableLambdaInstance(-22895725, false, HeaderImageContent.INSTANCE);

    public final Function3 getHeaderImageLambda() {
        return headerImageLambda;
    }

    // Shows the onboarding header image
    static final class HeaderImageContent implements Function3 {
        public static final HeaderImageContent INSTANCE = new HeaderImageContent();

        public final void render(boolean value, Composer composer, int changed) {
            // Skips only when bit 0x10 of changed is set, bit 0x01 is clear and the composer may
            // skip: changed = 16 gives 16 & 0x11 = 16 and skips, while changed = 17 gives 17 and
            // draws.
            if ((changed & 0x11) == 16 && composer.getSkipping()) {
                composer.skipToGroupEnd();
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-22895725, changed, -1,
                            "epic.mychart.android.library.location.fragments.ComposableSingletons$AppointmentArrivalOnboardingFragmentKt.lambda-1.<anonymous> (AppointmentArrivalOnboardingFragment.kt:102)");
                }
                // The boolean argument to render plays no part in drawing; 0 is passed down as the
                // changed flags.
                BasicHeaderImageViewKt.BasicHeaderImageView(R.drawable.appointmentarrival_onboardingimage, composer, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            }
        }

        @Override
        public Object invoke(Object value, Object composer, Object changed) {
            // The first argument is cast to Boolean and unboxed, so a null value throws
            // NullPointerException before render runs.
            render((Boolean) value, (Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    }
}
