/*
 * Provides one shared composable lambda whose body emits no UI, for a slot that needs content
 * where nothing should appear. emptyContentLambda wraps EmptyContent.INSTANCE under a fixed key.
 * Each call passes through invoke to render, which either skips or opens and closes a trace event
 * around nothing.
 */
package epic.mychart.android.library.location.fragments;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/* compiled from: AppointmentArrivalPermissionsDisplayFragment.kt */
public final class AppointmentArrivalPermissionsSingletons {
    public static final AppointmentArrivalPermissionsSingletons INSTANCE = new AppointmentArrivalPermissionsSingletons();
    public static Function2 emptyContentLambda = ComposableLambdaKt.composableLambdaInstance(1090400473, false, EmptyContent.INSTANCE);

    public final Function2 getEmptyContentLambda() {
        return emptyContentLambda;
    }

    // Composable content that draws nothing
    static final class EmptyContent implements Function2 {
        public static final EmptyContent INSTANCE = new EmptyContent();

        public final void render(Composer composer, int changed) {
            // Skips only when the low two bits of changed equal 2 and the composer may skip:
            // changed = 2 skips, while changed = 0 or 3 falls through to the empty body.
            if ((changed & 3) == 2 && composer.getSkipping()) {
                composer.skipToGroupEnd();
            } else {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1090400473, changed, -1,
                            "epic.mychart.android.library.location.fragments.ComposableSingletons$AppointmentArrivalPermissionsDisplayFragmentKt.lambda-1.<anonymous> (AppointmentArrivalPermissionsDisplayFragment.kt:80)");
                }
                // Nothing is emitted between the two trace calls, so the non-skipping path has no
                // visible effect.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            }
        }

        @Override
        public Object invoke(Object composer, Object changed) {
            // changed is cast to Number, so a non-numeric argument throws ClassCastException.
            render((Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    }
}
