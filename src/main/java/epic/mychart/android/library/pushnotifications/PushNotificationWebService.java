/*
 * Builds the web call that asks the organization's server for one push notification's details,
 * through a single shared instance. getPushNotificationDetails only configures the WebService and
 * returns it; nothing here sends it, so the caller runs it and reads the typed response. A null
 * context still yields a call, with an empty base URL and no user.
 */
package epic.mychart.android.library.pushnotifications;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.models.GetPushNotificationDetailsResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

/**
 * The push-notification calls to the organization's web server.
 */
public class PushNotificationWebService {
    /**
     * Created once when the class loads; the class holds no fields, so every caller shares the
     * same stateless object.
     */
    private static final PushNotificationWebService instance = new PushNotificationWebService();

    public static PushNotificationWebService getInstance() {
        return instance;
    }

    /**
     * @return the call (authenticated JSON POST {@code <organization url>_2019/pushnotifications/details}) that
     * fetches what the notification opens: its deep link and the patient it is for
     */
    public WebService<GetPushNotificationDetailsResponse> getPushNotificationDetails(@Nullable UserContext context, @Nullable String notificationId) {
        WebService<GetPushNotificationDetailsResponse> service = new WebService<>(true);
        // With no context or no organization the base is empty and the URL is just the relative
        // path. Otherwise the path is appended directly, so an organization URL ending in a slash
        // gives base + "/_2019/...".
        String organizationUrl = context == null || context.getOrganization() == null ? "" : context.getOrganization().getUrl();
        service.setUrl(organizationUrl + "_2019/pushnotifications/details");
        // No user is set when there is no context.
        service.setUser(context == null ? null : context.getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPushNotificationDetailsResponse.class));
        // The id is sent as the NotificationID parameter and is encoded by the JSON request
        // processor set above.
        service.addParameter("NotificationID", notificationId);
        return service;
    }
}
