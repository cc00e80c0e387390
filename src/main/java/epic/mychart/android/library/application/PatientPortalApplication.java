package epic.mychart.android.library.application;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The app: sets up Firebase from the app's own resources (google_app_id and its siblings) and initializes the
 * library, which registers the components.
 */
public class PatientPortalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is set up before the library, so the library's start-up can already use it.
        FirebaseApp.initializeApp(this);
        try {
            MyChartManager.initialize(this);
        } catch (Exception e) {
            // A failed start stops the app at once rather than letting it run without the
            // components registered.
            throw new IllegalStateException("The library could not be initialized", e);
        }
    }
}
