/*
 * Stand-in for the device's process start (tests and the start command only). Robolectric, the host here, runs every
 * test in one JVM and creates a new Application for each, but keeps static state that a real device would lose with
 * its process. This Application clears the process-wide singletons the app's own start refuses to set twice or that
 * hold the last process's device services (the location client, JobIntentService's job schedulers), installs the
 * device's key store stand-in (empty, like the app data Robolectric gives each test), empties the stand-ins of the
 * device's other apps and services (Robolectric calls no resetter of a configured shadow), then starts the app as
 * PatientPortalApplication does. Named in src/test/resources/robolectric.properties.
 */
package com.brivitra.patientengagement.stubs.host;

import androidx.core.app.JobIntentService;

import com.brivitra.patientengagement.stubs.credentials.ShadowCredentialManager;
import com.brivitra.patientengagement.stubs.googlefit.ShadowGoogleSignIn;
import com.brivitra.patientengagement.stubs.healthconnect.ShadowHealthConnectClient;
import com.brivitra.patientengagement.stubs.keystore.AndroidKeyStoreProvider;
import com.brivitra.patientengagement.stubs.location.ShadowLocationServices;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

import epic.mychart.android.library.application.PatientPortalApplication;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.location.LocationRequestManager;

public class NewProcessApplication extends PatientPortalApplication {
    @Override
    public void onCreate() {
        clear(MyChartManager.class, "sMyChartManager");
        clear(LocationRequestManager.class, "instance");
        clear(JobIntentService.class, "sClassWorkEnqueuer");
        FirebaseApp.clearInstancesForTest();
        AndroidKeyStoreProvider.install();
        ShadowHealthConnectClient.reset();
        ShadowGoogleSignIn.reset();
        ShadowLocationServices.reset();
        ShadowCredentialManager.reset();
        super.onCreate();
    }

    private static void clear(Class<?> type, String singleton) {
        try {
            Field field = type.getDeclaredField(singleton);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
