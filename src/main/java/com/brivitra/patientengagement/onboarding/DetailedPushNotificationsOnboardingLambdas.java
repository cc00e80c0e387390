/*
 * Holds one shared composable wrapper around DetailedPushNotificationsOnboardingLambda.INSTANCE.
 * It is created once at class load with tracking off and the key that the lambda also traces, and
 * getLambda1 returns that same object.
 */
package com.brivitra.patientengagement.onboarding;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function3;

public final class DetailedPushNotificationsOnboardingLambdas {
    public static final DetailedPushNotificationsOnboardingLambdas INSTANCE = new DetailedPushNotificationsOnboardingLambdas();

    public static Function3 lambda1 = ComposableLambdaKt.composableLambdaInstance(-1187129513, false, DetailedPushNotificationsOnboardingLambda.INSTANCE);

    public final Function3 getLambda1() {
        return lambda1;
    }
}
