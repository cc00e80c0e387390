package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Writers of request bodies and readers of response bodies, by format.
 */
public final class WebProcessorProvider {
    /**
     * One Gson is shared by all processors; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface RequestProcessor {
        RequestBody write(Map<String, Object> parameters);
    }

    public interface ResponseProcessor<T> {
        T read(String body);
    }

    private WebProcessorProvider() {
    }

    /**
     * Gson leaves map entries with a null value out of the JSON, so null parameters are not sent.
     */
    public static RequestProcessor getRequestProcessor(RequestFormat format) {
        // JSON is the only request format: the parameters become one JSON object.
        return parameters -> RequestBody.create(gson.toJson(parameters), JSON);
    }

    /**
     * Malformed JSON throws JsonSyntaxException, a RuntimeException, which WebService reports as
     * WebUnknownError; a body of "null" reads as null.
     */
    public static <T> ResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass) {
        // JSON is the only response format: the body is read into the response class.
        return body -> gson.fromJson(body, responseClass);
    }
}
