/*
 * Compose lambda that shows a transitioning header built from two lists of two drawable ids each.
 * It passes its boolean argument through as the header's third argument, with true as the fourth.
 * The generic invoke unboxes the arguments and forwards them.
 * DetailedPushNotificationsOnboardingLambdas wraps INSTANCE under the key traced here.
 */
package com.brivitra.patientengagement.onboarding;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.brivitra.patientengagement.core.compose.capturedworkflow.TransitioningHeaderImageViewKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function3;

final class DetailedPushNotificationsOnboardingLambda implements Function3 {
    public static final DetailedPushNotificationsOnboardingLambda INSTANCE = new DetailedPushNotificationsOnboardingLambda();

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        this.invoke(((Boolean) p1).booleanValue(), (Composer) p2, ((Number) p3).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean it, Composer composer, int changed) {
        int dirty = changed;
        // When the caller leaves bits 1–2 of changed at zero, the state of it is unknown, so the
        // composer is asked: 4 marks it changed and 2 marks it unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(it) ? 4 : 2);
        }

        // Skip when nothing changed and the composer allows skipping
        if ((dirty & 19) == 18 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1187129513, dirty, -1, "com.brivitra.patientengagement.onboarding.ComposableSingletons$DetailedPushNotificationsOnboardingActivityKt.lambda-1.<anonymous> (DetailedPushNotificationsOnboardingActivity.kt:248)");
            }

            // The flags move the state bits of it from bits 1–3 up to bits 7–9 and add 3072 (bits
            // 10 and 11) for the constant true. With dirty = 20: 1280 & 896 = 256, and 256 | 3072
            // = 3328.
            TransitioningHeaderImageViewKt.TransitioningHeaderImageView(CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.drawable.phone_with_standard_notification_half), Integer.valueOf(R.drawable.phone_with_detailed_notification_half)}), CollectionsKt.listOf(new Integer[]{Integer.valueOf(R.drawable.phone_with_standard_notification), Integer.valueOf(R.drawable.phone_with_detailed_notification)}), it, true, composer, dirty << 6 & 896 | 3072);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
