/*
 * Builds the intent for the message-writing screen: web view arguments for the current user and
 * patient that point at the composemessage page, a web view fragment with the compose title and a
 * close button, and the activity that hosts that fragment.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;

/**
 * Writing a new message: the organization's message page, shown in the app's web view.
 */
public final class ComposeActivity {
    /**
     * Private, so the class is only a holder for its static factory.
     */
    private ComposeActivity() {
    }

    public static Intent makeIntent(Context context, @Nullable IMessagingComponentAPI.IMessageProvider messageProvider) {
        MyChartWebArgs args = new MyChartWebArgs(PersonProvider.getUserContext(), PersonProvider.getPatientContext(), "composemessage", null);
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_compose_message_title), MyChartWebViewFragment.ButtonStyle.CLOSE, true));
    }
}
