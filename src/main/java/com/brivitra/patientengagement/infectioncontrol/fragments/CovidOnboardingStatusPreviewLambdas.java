/*
 * Holds one shared composable wrapper around CovidOnboardingStatusPreviewLambda.INSTANCE. It is
 * created once at class load with tracking off and the key that the lambda also traces, and
 * getLambda1 returns that same object.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function3;

public final class CovidOnboardingStatusPreviewLambdas {
    public static final CovidOnboardingStatusPreviewLambdas INSTANCE = new CovidOnboardingStatusPreviewLambdas();

    public static Function3 lambda1 = ComposableLambdaKt.composableLambdaInstance(-14068531, false, CovidOnboardingStatusPreviewLambda.INSTANCE);

    public final Function3 getLambda1() {
        return lambda1;
    }
}
