package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;

/**
 * Changing the password: the organization's password page, shown in the app's web view.
 */
public final class PasswordChangeActivity {
    /** Why the password is changed. */
    public enum PasswordChangeType {
        /** The server said at login that the password has expired */
        PasswordExpiryRef
    }

    /**
     * Not instantiated; the class only builds the intent for the web page.
     */
    private PasswordChangeActivity() {
    }

    public static Intent makeIntent(Context context, PasswordChangeType type) {
        // The patient context is null, so only the user context is passed. The change type is sent
        // by enum name as "reason", so renaming PasswordExpiryRef changes what the page receives.
        MyChartWebArgs args = new MyChartWebArgs(PersonProvider.getUserContext(), null, "passwordchange",
                Collections.singletonList(new Parameter("reason", type.name())));
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_password_change_title), MyChartWebViewFragment.ButtonStyle.CLOSE, false));
    }
}
