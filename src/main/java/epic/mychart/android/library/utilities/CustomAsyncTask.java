package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.CustomObjectList;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PersonProvider;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One XML call to the organization's web services ({@link MyChartManager#getUrlForWebServices()}), made in
 * the background for the signed-in user. A call with a body is POSTed, one without is a GET. The listener
 * hears the answer (the XML text, or the list read from it) or the error on the main thread.
 */
public class CustomAsyncTask extends AsyncTask<Void, Void, Object> {
    /** The service version a call belongs to: its path prefix and the XML namespace of its body. */
    public enum Namespace {
        MyChart_2015_Service("_2015/", "urn:patient-portal:services:2015"),
        MyChart_2016_Service("_2016/", "urn:patient-portal:services:2016");

        private final String pathPrefix;
        private final String uri;

        Namespace(String pathPrefix, String uri) {
            this.pathPrefix = pathPrefix;
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    private interface ResponseReader {
        Object read(String xml);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    @SuppressWarnings("rawtypes")
    private final AsyncTaskListener listener;
    private Namespace namespace = Namespace.MyChart_2015_Service;
    private String path;
    @Nullable
    private String body;
    private int timeoutMillis;
    private ResponseReader reader = xml -> xml;

    @SuppressWarnings("rawtypes")
    public CustomAsyncTask(AsyncTaskListener listener) {
        this.listener = listener;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    /**
     * GETs {@code path}; the listener gets the XML text.
     *
     * @param timeoutMillis the longest the call may take; 0 or less for no limit
     */
    public void sendRequest(String path, int timeoutMillis) {
        sendRequestWithBody(path, null, timeoutMillis);
    }

    /**
     * POSTs the XML {@code body} to {@code path} (a GET without a body); the listener gets the XML text.
     */
    public void sendRequestWithBody(String path, @Nullable String body, int timeoutMillis) {
        this.path = path;
        this.body = body;
        this.timeoutMillis = timeoutMillis;
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls {@code path} as {@link #sendRequestWithBody} does; the listener gets every {@code elementName}
     * element of the answer read as a {@code type}.
     */
    public <T> void sendListRequest(String path, @Nullable String body, Class<T> type, String elementName, int timeoutMillis) {
        reader = xml -> {
            CustomObjectList<T> list = new CustomObjectList<>();
            list.addAll(XmlParserUtil.parseList(xml, elementName, type));
            return list;
        };
        sendRequestWithBody(path, body, timeoutMillis);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        Request.Builder request = new Request.Builder()
                .url(MyChartManager.getUrlForWebServices() + namespace.pathPrefix + path)
                .header("User-Agent", UserAgentProvider.getInstance().buildUserAgent());
        if (body != null) {
            request.post(RequestBody.create(body, XML));
        }
        PersonProvider user = PersonProvider.getInstance();
        if (user != null) {
            request.header("Authorization", "Bearer " + user.getToken(TokenType.OAuth2));
        }
        OkHttpClient client = timeoutMillis > 0
                ? CLIENT.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build()
                : CLIENT;
        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                return new CustomObjectError(new IOException("HTTP " + response.code() + " " + path));
            }
            return reader.read(text);
        } catch (IOException | RuntimeException e) {
            return new CustomObjectError(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof CustomObjectError) {
            listener.onError((CustomObjectError) result);
        } else {
            listener.handleResponse(result);
        }
    }
}
