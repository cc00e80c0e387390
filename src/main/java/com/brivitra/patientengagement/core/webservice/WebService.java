/*
 * Each instance gathers its URL, parameters, headers, processors and listeners through setters,
 * and run() then builds an OkHttp request and enqueues it on a client shared by all instances. The
 * setters must be called before run(), because the request is built from the fields at that
 * moment. The listeners, by contrast, are read only when delivery happens. The outcome goes to the
 * error listener as a WebServiceFailedException carrying a type, or to the complete listener as
 * the read result.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One call to the organization's web server over HTTP. With a request processor the parameters are
 * POSTed in its format; without one they go in the query string of a GET. The listeners are called on
 * the main thread when {@link #run()} was called there, else on the network thread.
 */
public class WebService<T> implements IWebService<T> {
    /**
     * One client serves every call, so connections and threads are pooled. A per-call timeout
     * derives a new client from it rather than changing it.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final boolean isAuthenticated;
    /**
     * Insertion order is kept, so query parameters and JSON fields come out in the order they were
     * added. Adding a name again replaces its value in place.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    @Nullable
    private IPEUser user;
    @Nullable
    private WebProcessorProvider.RequestProcessor requestProcessor;
    @Nullable
    private WebProcessorProvider.ResponseProcessor<T> responseProcessor;
    @Nullable
    private OnWebServiceCompleteListener<T> completeListener;
    @Nullable
    private OnWebServiceErrorListener errorListener;
    /**
     * A value of zero, which is the default, or below it keeps the client's own timeouts.
     */
    private int timeoutMillis;
    private boolean findSamlTokenIfExists;

    /**
     * @param isAuthenticated true when the call carries the session token of the user set with {@link #setUser}
     */
    public WebService(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(@Nullable IPEUser user) {
        this.user = user;
    }

    public void setUserAgent(String userAgent) {
        addHeader("User-Agent", userAgent);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParameter(String name, @Nullable Object value) {
        parameters.put(name, value);
    }

    public void setRequestProcessor(WebProcessorProvider.RequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
    }

    public void setResponseProcessor(WebProcessorProvider.ResponseProcessor<T> responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    @Override
    public WebService<T> setOnCompleteListener(OnWebServiceCompleteListener<T> listener) {
        completeListener = listener;
        return this;
    }

    @Override
    public WebService<T> setOnErrorListener(OnWebServiceErrorListener listener) {
        errorListener = listener;
        return this;
    }

    /** The same as {@link #setUrl}, under the name the health-data web services use. */
    public void setRequestUrl(String url) {
        setUrl(url);
    }

    /** The same as {@link #setOnCompleteListener}, under the name the health-data web services use. */
    public WebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener) {
        return setOnCompleteListener(listener);
    }

    /** The same as {@link #setOnErrorListener}, under the name the health-data web services use. */
    public WebService<T> setErrorListener(OnWebServiceErrorListener listener) {
        return setOnErrorListener(listener);
    }

    @Override
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void setFindSamlTokenIfExists(boolean find) {
        findSamlTokenIfExists = find;
    }

    @Override
    public void run() {
        // A handler exists only when run() is called on the main thread. Then every listener call
        // is posted to it, even for a build failure, which therefore arrives after run() returns.
        // Off the main thread, listeners run on the OkHttp callback thread, or synchronously here
        // when the build fails.
        Handler handler = Looper.myLooper() == Looper.getMainLooper() ? new Handler(Looper.getMainLooper()) : null;
        Request request;
        try {
            request = buildRequest();
        } catch (RuntimeException e) {
            deliverError(handler, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, "Invalid request " + url, e));
            return;
        }
        // For example, setTimeout(30000) caps the whole call, from connecting to reading the last
        // body byte, at 30 seconds.
        OkHttpClient callClient = timeoutMillis > 0
                ? client.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build()
                : client;
        callClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Reached when there is no response at all, such as a DNS failure, a refused
                // connection, a timeout or a cancellation.
                deliverError(handler, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, e.toString(), e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closing the response frees its connection on every path through this block. A
                // missing body counts as empty.
                try (Response r = response) {
                    String body = r.body() != null ? r.body().string() : "";
                    if (!r.isSuccessful()) {
                        // For example, a 404 becomes "HTTP 404 " followed by the URL; the body is
                        // not passed on.
                        deliverError(handler, new WebServiceFailedException(WebServiceExceptionType.WebServerError, "HTTP " + r.code() + " " + url, null));
                        return;
                    }
                    // With no response processor or an empty body, the listener gets null.
                    // Anything the processor throws falls to the catch below as WebUnknownError.
                    T result = responseProcessor == null || body.isEmpty() ? null : responseProcessor.read(body);
                    deliver(handler, () -> {
                        if (completeListener != null) {
                            completeListener.onWebServiceComplete(result);
                        }
                    });
                } catch (Exception e) {
                    deliverError(handler, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, e.toString(), e));
                }
            }
        });
    }

    /**
     * Chooses POST with the processor's body or GET with the parameters in the query string, then
     * adds the headers, and finally the tokens.
     */
    private Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        if (requestProcessor != null) {
            builder.url(url).post(requestProcessor.write(parameters));
        } else {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // A null value adds the name to the query with no "=" value.
                urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue() == null ? null : String.valueOf(parameter.getValue()));
            }
            builder.url(urlBuilder.build()).get();
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // These are set after the custom headers, and header() replaces earlier values, so this
        // Authorization, like the SAML header below, wins over one passed to addHeader.
        if (isAuthenticated && user != null) {
            builder.header("Authorization", "Bearer " + user.getToken(TokenType.OAuth2));
        }
        if (findSamlTokenIfExists) {
            // When no authentication component is registered or it holds no SAML token, the header
            // is left off.
            IAuthenticationComponentAPI authenticationAPI = ComponentAPIUtilKt.getAuthenticationComponentAPI();
            String samlToken = authenticationAPI == null ? null : authenticationAPI.getSamlToken();
            if (samlToken != null) {
                builder.header("X-Saml-Token", samlToken);
            }
        }
        return builder.build();
    }

    private void deliverError(@Nullable Handler handler, WebServiceFailedException error) {
        deliver(handler, () -> {
            if (errorListener != null) {
                errorListener.onWebServiceError(error);
            }
        });
    }

    /**
     * Posts to the handler when there is one, else runs on the current thread.
     */
    private static void deliver(@Nullable Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
