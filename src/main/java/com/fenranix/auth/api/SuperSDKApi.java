/*
 * Declares the SDK server's endpoints for Retrofit. Each method posts the given map as form fields
 * and returns a Call typed to that endpoint's reply. Callers build the map themselves, including
 * its verify field.
 */
package com.fenranix.auth.api;

import com.fenranix.auth.api.response.AnnouncementResponse;
import com.fenranix.auth.api.response.CommonResponse;
import com.fenranix.auth.api.response.GetData;
import com.fenranix.auth.api.response.IsAuthResponse;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.api.response.ProductListResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The SDK server's endpoints, relative to the base URL. Every call posts its map form-encoded.
 */
public interface SuperSDKApi {

    /**
     * login and regBind share LoginResponse, so login and register read session and member account
     * the same way.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> getLoginResponse(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("regBind")
    Call<LoginResponse> getRegBindResponse(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("isAuth")
    Call<IsAuthResponse> getIsAuthResponse(@FieldMap Map<String, String> paramMap);

    /**
     * authSend and authCode return only the common status and message.
     */
    @FormUrlEncoded
    @POST("authSend")
    Call<CommonResponse> getAuthSendResponse(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("authCode")
    Call<CommonResponse> getAuthCodeResponse(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("productList")
    Call<ProductListResponse> getProductList(@FieldMap Map<String, String> paramMap);

    /**
     * GetData does not extend CommonResponse; its status is read through getStatus.
     */
    @FormUrlEncoded
    @POST("paymentVerify")
    Call<GetData> getPaymentVerify(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("sendLog")
    Call<CommonResponse> getSendLogResponse(@FieldMap Map<String, String> paramMap);

    @FormUrlEncoded
    @POST("announcement")
    Call<AnnouncementResponse> getAnnouncementList(@FieldMap Map<String, String> paramMap);
}
