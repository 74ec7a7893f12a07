/*
 * Wraps the Retrofit service for the scan API and forwards each request to it asynchronously.
 * getInstance builds a new client for the chosen environment on every call and replaces the shared
 * static service, so callers pass the current staging flag each time. Each public method enqueues
 * one call and passes the result to the caller's Callback. The callback executor posts results to
 * the main looper, so callbacks can update views directly.
 */
package io.belrenix.wave_scan.api;

import android.os.Handler;
import android.os.Looper;

import io.belrenix.wave_scan.model.CodeInfoResponse;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static final String BASE_STAGING_URL = "https://staging.example/scan_api/v1/";
    private static final String BASE_PROD_URL = "https://prod.example/scan_api/v1/";

    private static final String STAGING_URL ="https://staging.example/";

    private static final String PRODUCTION_URL ="https://prod.example/";

    public static final String LOGIN_ENDPOINT = "sessions";
    public static final String GET_CODE_INFO_ENDPOINT = "scans/get_code";
    public static final String CONSUME_CODE_ENDPOINT = "scans/consume_code";

    /**
     * Static, so the client built most recently decides which server all calls reach.
     */
    private static ApiInterface apiService;

    private static ApiClient instance;

    private boolean isStaging;

    public static ApiClient getInstance(boolean isStaging) {
        instance = new ApiClient(isStaging);
        return instance;
    }

    private ApiClient(boolean staging) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Bodies and headers carry credentials and tokens, so only request lines are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(interceptor);
        Retrofit retrofit = new Retrofit.Builder()
                // The system properties point the app at another server, such as the one in stubs/
                .baseUrl(staging?System.getProperty("scan_api.staging_url", BASE_STAGING_URL):System.getProperty("scan_api.prod_url", BASE_PROD_URL))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Generates the ApiInterface implementation, whose annotations define each request.
        apiService = retrofit.create(ApiInterface.class);

    }

    public void login(String username, String password, Callback<ResponseBody> callback) {
        // The response body comes back raw, and the caller parses it.
        apiService.login(username, password).enqueue(callback);
    }

    public void getCodeInfo(String userToken, String scannedCode, Callback<CodeInfoResponse> callback) {
        // The userToken goes into the Authorization header and the scanned code into the token
        // query parameter.
        apiService.getCodeInfo(userToken, scannedCode).enqueue(callback);
    }

    public void consumeCode(String userToken, String scannedCode, Callback<CodeInfoResponse> callback) {
        apiService.consumeCode(userToken, scannedCode).enqueue(callback);
    }
}
