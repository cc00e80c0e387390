package epic.mychart.android.library.springboard;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.location.AppointmentLocationManager;

/**
 * The main screen after login: the home page of the registered home page component, for the person whose
 * record is shown. Each time it shows, the monitoring of appointments for arrival is checked.
 */
public class MainActivity extends ComponentActivity {
    @Override
    protected void onResume() {
        super.onResume();
        AppointmentLocationManager.startArrivalCheck(this, null);
    }

    @Nullable
    @Override
    protected Fragment createFirstFragment() {
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePage == null) {
            return null;
        }
        return homePage.createHomepageOverlay(PersonProvider.getUserContext(), IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC,
                PersonProvider.getCurrentPerson());
    }
}
