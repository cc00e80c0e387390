/*
 * Stand-in for the device's process start (tests and the start command only). Robolectric, the host here, runs every
 * test in one JVM and creates a new Application for each, but keeps static state that a real device would lose with
 * its process. This Application clears the process-wide singletons the app's own start refuses to set twice, then
 * starts the app exactly as PatientPortalApplication does. Named in src/test/resources/robolectric.properties.
 */
package com.brivitra.patientengagement.stubs.host;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import epic.mychart.android.library.application.PatientPortalApplication;
import epic.mychart.android.library.customobjects.MyChartManager;

public class NewProcessApplication extends PatientPortalApplication {
    @Override
    public void onCreate() {
        try {
            Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
