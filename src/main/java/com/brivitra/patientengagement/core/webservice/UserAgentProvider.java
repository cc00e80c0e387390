package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

/**
 * Class for getting the user agent string that will be sent in all requests
 */
public class UserAgentProvider {
    private final String version;
    private final String model;
    private final String osVersion;
    private String productName;
    private static UserAgentProvider instance;

    /**
     * @param version The current version of mychart android
     * @param model The current model of the device
     * @param osVersion The version of the android os
     */
    private UserAgentProvider(String version, String model,
                              String osVersion) {
        this.version = version;
        // Parentheses become underscores so the model cannot break the parenthesised comment
        // syntax of a User-Agent product token.
        this.model = model.replace('(', '_').replace(')', '_');
        this.osVersion = osVersion;
        this.productName = "Epic";
    }

    /**
     * Gets the instance of the user agent provider.
     * @return The instance of the user agent provider.
     */
    public static UserAgentProvider getInstance() {
        // The first call fixes the model, OS version and version for the rest of the process;
        // later changes to Build are never picked up.
        if (instance == null) {
            String model = "";
            if (Build.MODEL != null) {
                // Whitespace becomes underscores so each value stays a single token; a null model
                // leaves it empty, giving "model/ ".
                model = Build.MODEL.replaceAll("\\s", "_");
            }

            String osVersion = "";
            if (Build.VERSION.RELEASE != null) {
                osVersion = Build.VERSION.RELEASE.replaceAll("\\s", "_");
            }

            instance = new UserAgentProvider("11.5.2", model, osVersion);
        }

        return instance;
    }

    private String resolveProductName() {
        IApplicationComponentAPI appAPI = (IApplicationComponentAPI) ComponentAPIProvider
                .getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // A component asking for the MyChart agent overrides any name given to setProductName.
        if (appAPI != null && appAPI.usesMyChartUserAgent()) {
            return "EpicMyChart-Android";
        } else {
            // Otherwise, use the product name set through setProductName.
            return productName;
        }
    }

    /**
     * @return the current version of mychart android
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the formatted user agent string for all requests
     */
    public String buildUserAgent() {
        // Example: "Epic/11.5.2 model/Pixel_7 OS/14", with the product name resolved again on
        // every call.
        return resolveProductName() + "/" + version + " model/" + model + " OS/"
                + osVersion;
    }

    /**
     * Sets the product name to be used in the user agent.
     * It has no effect while the application component asks for the MyChart product name.
     * @param productName The product name to set.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }
}
