package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import epic.mychart.android.library.api.interfaces.IWPDeepLink;

/** Turns the host's deep links into the app's own. */
public final class DeepLinkUtil {
    private DeepLinkUtil() {
    }

    /**
     * Returns the same object when the link is already a DeepLinkRequest.
     */
    public static IDeepLink toDeepLink(IWPDeepLink link) {
        return DeepLinkRequest.fromWPDeepLink(link);
    }
}
