/*
 * Holds one OkHttpClient, built once when the class loads and shared by every caller of
 * getInstance, so connections and cookies carry across requests. Connect, write and read each time
 * out after 60 seconds. Cookies from any server are accepted and kept in memory for the life of
 * the process.
 */
package eu.galrezo.bi.mobile;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class HttpClient {

    private static final int TIMEOUT = 60;
    private static final OkHttpClient instance;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS);

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        builder.cookieJar(new JavaNetCookieJar(cookieManager));

        instance = builder.build();
    }

    public static OkHttpClient getInstance() {
        return instance;
    }

    private HttpClient() {
    }

}
