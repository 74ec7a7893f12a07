package io.belrenix.wave_scan.api;

import io.belrenix.wave_scan.model.CodeInfoResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Declares the three scan-API requests that Retrofit turns into HTTP calls: a form-encoded login
 * POST, plus a GET and a PATCH that each send an Authorization header and pass the scanned code as
 * a query parameter.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST(ApiClient.LOGIN_ENDPOINT)
    Call<ResponseBody> login(
            @Field(value="u") String username,
            @Field(value="p") String password);


    @GET(ApiClient.GET_CODE_INFO_ENDPOINT)
    Call<CodeInfoResponse> getCodeInfo(@Header("Authorization") String authorization, @Query("token") String token);

    @PATCH(ApiClient.CONSUME_CODE_ENDPOINT)
    Call<CodeInfoResponse> consumeCode(@Header("Authorization") String authorization, @Query("token") String token);

}
