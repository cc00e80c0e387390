/*
 * Holds the enums other code uses to describe audit entries and feature metrics, plus one sender.
 * logFeatureMetric reads the shared organization context. Only when that is a user context with
 * both an organization and a user does it build a web service call to the organization's
 * feature-metric endpoint, carrying the user, the user agent and the metric's name, and run it.
 */
package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

/**
 * Audit vocabulary, and feature-usage metrics sent to the organization's server.
 */
public final class AuditUtil {
    /** What an audit entry is about. */
    public enum LogType {
        DeclineTermsAndConditions,
        PatientEnteredFlowsheet,
        DrivingDirections
    }

    /** What was done. */
    public enum CommandActionType {
        Get,
        Put
    }

    /** Feature usages the server counts. */
    public enum FeatureTrackingMetric {
        UNKNOWN,
        MOBILE_GO_TO_LOGIN_PAGE,
        MOBILE_GO_TO_SIGNUP,
        MOBILE_JUMP_TO_ACCOUNT,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED,
        HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED
    }

    private AuditUtil() {
    }

    /**
     * Sends one use of {@code metric} for the signed-in user to {@code <organization url>_2020/audit/featuremetric};
     * does nothing before login.
     */
    public static void logFeatureMetric(FeatureTrackingMetric metric) {
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        // All three checks must pass before the casts and the getOrganization and getUser calls
        // below, which would otherwise fail on a plain organization context or a null value.
        if (!(context instanceof UserContext) || context.getOrganization() == null || ((UserContext) context).getUser() == null) {
            return;
        }
        WebService<String> service = new WebService<>(true);
        service.setUrl(context.getOrganization().getUrl() + "_2020/audit/featuremetric");
        service.setUser(((UserContext) context).getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, String.class));
        // The constant's name is what gets sent, e.g. "MOBILE_GO_TO_SIGNUP", so renaming a
        // constant changes what the server receives.
        service.addParameter("Metric", metric.name());
        service.run();
    }
}
