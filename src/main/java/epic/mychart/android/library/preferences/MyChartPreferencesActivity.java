/*
 * Shows the custom server switch and address as two views built in code, filled from the stored
 * preferences, and writes both back each time the screen pauses. WebServer.getCustomServerType
 * reads the same keys. The address counts only while the switch is on, and an address whose last
 * segment is phonebook makes PhonebookLoader fetch an organization list from it.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Preferences;

/**
 * The app's own settings: the custom server switch and its address (an organization's server, or an
 * organization list whose address ends in "phonebook").
 */
public class MyChartPreferencesActivity extends AppCompatActivity {
    private SwitchCompat customServerSwitch;
    private EditText customServerAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_preferences_title);
        customServerSwitch = new SwitchCompat(this);
        customServerSwitch.setText(R.string.wp_preferences_custom_server_switch);
        customServerSwitch.setChecked(Preferences.isEnabled(getString(R.string.wp_key_preferences_custom_server_switch)));
        customServerAddress = new EditText(this);
        customServerAddress.setHint(R.string.wp_preferences_custom_server_address);
        customServerAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        customServerAddress.setText(Preferences.getString(getString(R.string.wp_key_preferences_custom_server)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(customServerSwitch);
        layout.addView(customServerAddress);
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause rather than behind a button means that any way of leaving the screen,
        // including back or switching apps, keeps the edits.
        Preferences.putBoolean(getString(R.string.wp_key_preferences_custom_server_switch), customServerSwitch.isChecked());
        // The address is trimmed so stray spaces never reach the stored value. An address of only
        // spaces is stored empty, and getCustomServerType treats that as no custom server.
        Preferences.putString(getString(R.string.wp_key_preferences_custom_server), customServerAddress.getText().toString().trim());
    }
}
