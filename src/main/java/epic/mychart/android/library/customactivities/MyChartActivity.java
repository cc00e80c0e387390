package epic.mychart.android.library.customactivities;

import com.brivitra.patientengagement.core.general.CoreActivity;

/**
 * The base of the app's own screens after login; files (PDFs) are downloaded only from these.
 */
public abstract class MyChartActivity extends CoreActivity {
}
