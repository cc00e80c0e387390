package epic.mychart.android.library.springboard;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The main screen after login: the home page of the registered home page component, for the person whose
 * record is shown.
 */
public class MainActivity extends ComponentActivity {
    @Nullable
    @Override
    protected Fragment createFirstFragment() {
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // When no home page component is registered, this returns no first fragment.
        if (homePage == null) {
            return null;
        }
        // USE_DEFAULT_LOGIC leaves the choice of overlay to the component. The current person
        // decides whose record it shows.
        return homePage.createHomepageOverlay(PersonProvider.getUserContext(), IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC,
                PersonProvider.getCurrentPerson());
    }
}
