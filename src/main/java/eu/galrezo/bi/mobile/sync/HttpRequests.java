/*
 * Performs the app's blocking OkHttp calls through the shared HttpClient and JsonMapper
 * singletons. A sync fetches the company Configuration from the gateway, lists the chart ids under
 * its baseUrl, and then downloads each chart image to a file; checkCredentials tests a login with
 * a form POST. Each call runs on the calling thread, so callers have to stay off Android's main
 * thread.
 */
package eu.galrezo.bi.mobile.sync;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.galrezo.bi.mobile.HttpClient;
import eu.galrezo.bi.mobile.JsonMapper;
import eu.galrezo.bi.mobile.Utils;
import eu.galrezo.bi.mobile.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class HttpRequests {

    /** Gateway URL template; %s is replaced by the company domain. */
    private static final String MOBILE_GATEWAY_URL = System.getProperty("eu.galrezo.bi.mobile.gateway", "https://gateway.vendor.example/firmappsettings/%s/2/");

    private static final String TAG = HttpRequests.class.getSimpleName();

    /**
     * Returns true only for a 2xx reply and false for any other status, while network failures
     * propagate as IOException.
     */
    public static boolean checkCredentials(HttpUrl baseUrl, String userPrefix, String userName, String password) throws IOException {
        // The credentials go in a form body, never in the URL, which servers and proxies log.
        FormBody form = new FormBody.Builder()
                .add("username", userPrefix + userName)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl)
                .post(form)
                .build();

        // Try-with-resources closes the response, so its connection is released even though the
        // body is never read.
        try (Response response = HttpClient.getInstance()
                .newCall(request)
                .execute()) {
            return response.isSuccessful();
        }
    }

    /**
     * Returns null for a non-2xx reply so the caller can fall back to a stored configuration;
     * Jackson parse errors surface as IOException.
     */
    public static Configuration loadConfiguration(String domain) throws IOException {
        Request request = new Request.Builder()
                .url(String.format(MOBILE_GATEWAY_URL, domain))
                .build();

        Response response = HttpClient.getInstance()
                .newCall(request)
                .execute();

        if (response.isSuccessful()) {
            return JsonMapper.getInstance()
                    .readValue(Objects.requireNonNull(response.body()).charStream(), Configuration.class);
        } else {
            response.close();
            return null;
        }
    }

    /**
     * Sends Basic auth only when credentials is non-null; a non-2xx reply becomes a
     * FatalSyncException carrying the status code and message.
     */
    public static List<String> loadChartIds(Credentials credentials, HttpUrl baseUrl) throws IOException, FatalSyncException {
        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments("app:sw/list")
                .build();

        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (credentials != null) {
            requestBuilder.header("Authorization", Utils.basicAuth(credentials.getUserPrefix() + credentials.getUserName(), credentials.getPassword()));
        }

        Request request = requestBuilder.build();

        Response response = HttpClient.getInstance().newCall(request).execute();

        if (! response.isSuccessful()) {
            response.close();
            throw new FatalSyncException(response.code(), response.message());
        }

        // The body is a JSON object whose keys give positions and whose values are chart ids.
        Map<String, String> idsByKey = JsonMapper.getInstance()
                .readValue(
                Objects.requireNonNull(response.body())
                        .charStream(),
                new TypeReference<HashMap<String, String>>() {}
        );

        // order chart ids by their numeric key
        SortedMap<Integer,String> idsByNumericKey = new TreeMap<>();
        // Numeric order matters: keys "1", "2", "10" return their ids in that order, where string
        // order would put "10" before "2". Keys that Utils.parseInt turns into the same integer
        // collapse into one entry, and whichever the HashMap yields last wins.
        for (Map.Entry<String, String> entry : idsByKey.entrySet()) {
            idsByNumericKey.put(Utils.parseInt(entry.getKey(),0), entry.getValue());
        }

        return new ArrayList<>(idsByNumericKey.values());
    }

    /**
     * Returns false on a non-2xx reply or a missing body without writing to the file, and true
     * once the body has been streamed into the file, replacing its earlier content. An unparseable
     * imageUrl throws MalformedURLException, an IOException subclass.
     */
    public static boolean loadImage(File file, Credentials credentials, String imageUrl) throws IOException {
        HttpUrl url = HttpUrl.parse(imageUrl);

        if (url == null) {
            throw new MalformedURLException();
        }

        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (credentials != null) {
            requestBuilder.header("Authorization", Utils.basicAuth(credentials.getUserPrefix() + credentials.getUserName(), credentials.getPassword()));
        }

        Request imageRequest = requestBuilder.build();
        Response imageResponse = HttpClient.getInstance().newCall(imageRequest).execute();

        Log.d(TAG, "GET " + imageUrl);

        ResponseBody imageResponseBody = imageResponse.body();
        if (! imageResponse.isSuccessful() || imageResponseBody == null) {
            imageResponse.close();
            return false;
        }

        Log.d(TAG, "Save image as " + file.toString());
        // Closing both streams here also closes the response body and frees the connection.
        try (BufferedSource source = imageResponseBody.source();
             BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(source);
        }

        return true;
    }
}
