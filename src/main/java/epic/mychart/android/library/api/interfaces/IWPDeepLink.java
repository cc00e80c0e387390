package epic.mychart.android.library.api.interfaces;

import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;

import java.util.Set;

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;

/**
 * A deep link as the app's host sees it: its URL, how it is to be carried out and the screen it opens.
 */
public interface IWPDeepLink {
    String getUrl();

    Set<DeepLinkOption> getOptions();

    /**
     * This is the screen to open; a link with no screen of its own uses Other.
     */
    WPAPIActivityIdentifier getApiActivity();
}
