package epic.mychart.android.library.accountsettings;

/**
 * The patient's notification preferences as the server answers them (root element {@code GetPrefsResponse});
 * no caller reads a field of it yet.
 */
public class GetPatientPreferencesResponse {
}
