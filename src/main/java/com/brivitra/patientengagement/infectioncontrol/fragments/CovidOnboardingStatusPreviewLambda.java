/*
 * Compose lambda that draws a header showing one fixed drawable and ignores its boolean argument.
 * The generic invoke unboxes the three arguments, forwards them to the typed invoke and returns
 * Unit. CovidOnboardingStatusPreviewLambdas wraps INSTANCE under the same key that is traced here.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageViewKt;
import com.brivitra.patientengagement.infectioncontrol.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

final class CovidOnboardingStatusPreviewLambda implements Function3 {
    public static final CovidOnboardingStatusPreviewLambda INSTANCE = new CovidOnboardingStatusPreviewLambda();

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        this.invoke(((Boolean) p1).booleanValue(), (Composer) p2, ((Number) p3).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean it, Composer composer, int changed) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-14068531, changed, -1, "com.brivitra.patientengagement.infectioncontrol.fragments.ComposableSingletons$CovidOnboardingStatusPreviewFragmentKt.lambda-1.<anonymous> (CovidOnboardingStatusPreviewFragment.kt:93)");
            }

            // The 0 passes no change bits for the drawable argument.
            BasicHeaderImageViewKt.BasicHeaderImageView(R.drawable.covid_prelogin_new_login, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
