/*
 * Wraps Retrofit calls to the server API and turns each reply into exactly one HttpCallBack
 * outcome. Each public method builds a Call from SuperSDKApi using the caller's parameter map and
 * enqueues it. The callback then checks the reply in a fixed order: HTTP status first, then an
 * empty body, then the server status field. A status equal to API_RESPONSE_SUCCESS goes to
 * onSuccess. Every failure goes to onFail with a code and a message, and is also logged through
 * the Logger. Login and binding share one handler, three other calls share another, and the rest
 * have their own.
 */
package com.fenranix.auth.api;

import android.content.Context;

import com.fenranix.auth.Logger;
import com.fenranix.auth.api.response.AnnouncementResponse;
import com.fenranix.auth.api.response.CommonResponse;
import com.fenranix.auth.api.response.GetData;
import com.fenranix.auth.api.response.IsAuthResponse;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.api.response.ProductListResponse;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.utils.StringUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiComponent {

    /**
     * This is the server status that means success. Any other status is passed on as the error
     * code text, so status 12 reaches onFail as "12". Transport and HTTP failures use "-1"
     * instead.
     */
    private static final int API_RESPONSE_SUCCESS = 0;

    /**
     * This is built once per instance from the Retrofit object that RetrofitComponent.getInstance
     * returns.
     */
    private SuperSDKApi mSuperSDKApi;
    private Logger logger;

    public ApiComponent(Context context, Logger logger) {
        mSuperSDKApi = RetrofitComponent.getInstance(context).create(SuperSDKApi.class);
        this.logger = logger;
    }

    /**
     * The lock covers only building and enqueueing the call. Replies arrive later in callbacks
     * that hold no lock, so several requests can be in flight at once.
     */
    public synchronized void loginApi(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        // This label starts every error message and log line for the call. For example, an HTTP
        // 503 reply gives an onFail message ending in " HttpCode: 503".
        String whichApi = "登入";
        Call<LoginResponse> call = mSuperSDKApi.getLoginResponse(paramMap);
        callApi(whichApi, call, httpCallBack);
    }

    public synchronized void regBindApi(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        // This shares callApi with loginApi; only the endpoint and this label differ.
        String whichApi = "綁定";
        Call<LoginResponse> call = mSuperSDKApi.getRegBindResponse(paramMap);
        callApi(whichApi, call, httpCallBack);
    }

    /**
     * This call has its own handler because, unlike the others, it can succeed without a zero
     * status.
     */
    public synchronized void isAuthApi(Map<String, String> paramMap, final HttpCallBack httpCallBack) {
        Call<IsAuthResponse> call = mSuperSDKApi.getIsAuthResponse(paramMap);
        call.enqueue(new Callback<IsAuthResponse>() {
            @Override
            public void onResponse(Call<IsAuthResponse> call, Response<IsAuthResponse> response) {
                // isSuccessful is true only for HTTP 2xx. Any other HTTP code goes to the else
                // branch with error code "-1".
                if (response.isSuccessful()) {
                    IsAuthResponse authResponse = response.body();
                    // A 2xx reply can still come without a body. That case is reported as a server
                    // failure rather than passing null to onSuccess.
                    if (authResponse == null) {
                        String errorCode = "-1";
                        String errorMsg = "登入 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, "登入 Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        // A non-empty mobile value alone counts as success. A reply with that
                        // value and status 5 still reaches onSuccess; the status is checked only
                        // when the value is empty.
                        if (!StringUtils.isEmpty(authResponse.getResponsemobile())) {
                            httpCallBack.onSuccess(authResponse);
                        } else {
                            if (authResponse.getResponseStatus() == API_RESPONSE_SUCCESS) {
                                httpCallBack.onSuccess(authResponse);
                            } else {
                                int responseCode = authResponse.getResponseStatus();
                                String errorCode = String.valueOf(responseCode);
                                String errorMsg = authResponse.getResponseMessage();
                                httpCallBack.onFail(errorCode, errorMsg);
                                logger.showLog(0, "登入 Response 失敗 result = " + errorCode + " , " + errorMsg);
                            }
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = "登入 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, "登入 Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<IsAuthResponse> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = "登入 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, "登入 Response 失敗 result =" + t.toString());
            }
        });
    }

    /**
     * This shares callCommoneResponseData with callAuthCodeApi and callSendServer, so all three
     * report results the same way.
     */
    public synchronized void authSendApi(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        Call<CommonResponse> call = mSuperSDKApi.getAuthSendResponse(paramMap);
        callCommoneResponseData(call, httpCallBack);
    }

    public synchronized void callAuthCodeApi(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        Call<CommonResponse> call = mSuperSDKApi.getAuthCodeResponse(paramMap);
        callCommoneResponseData(call, httpCallBack);
    }

    /**
     * On success the caller receives only the product item list, not the response object, unlike
     * the other calls in this class.
     */
    public synchronized void callProductListApi(Map<String, String> paramMap, final HttpCallBack httpCallBack) {
        Call<ProductListResponse> call = mSuperSDKApi.getProductList(paramMap);
        call.enqueue(new Callback<ProductListResponse>() {
            @Override
            public void onResponse(Call<ProductListResponse> call, Response<ProductListResponse> response) {
                if (response.isSuccessful()) {
                    ProductListResponse productListResponse = response.body();
                    if (productListResponse == null) {
                        String errorCode = "-1";
                        String errorMsg = "產品列表 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, "產品列表 Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        if (productListResponse.getResponseStatus() == API_RESPONSE_SUCCESS) {
                            // The list is passed on as returned, so a zero-status reply with no
                            // items still arrives at onSuccess.
                            httpCallBack.onSuccess(productListResponse.getProductItemList());
                        } else {
                            int responseCode = productListResponse.getResponseStatus();
                            String errorCode = String.valueOf(responseCode);
                            String errorMsg = productListResponse.getResponseMessage();
                            httpCallBack.onFail(errorCode, errorMsg);
                            logger.showLog(0, "產品列表 Response 失敗 result = " + errorCode + " , " + errorMsg);
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = "產品列表 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, "產品列表 Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ProductListResponse> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = "產品列表 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, "產品列表 Response 失敗 result =" + t.toString());
            }
        });
    }

    /**
     * GetData reports its outcome through getStatus and getMessage rather than the response-status
     * getters the other replies use, so it needs its own handler.
     */
    public synchronized void callPaymentVerifyApi(Map<String, String> paramMap, final HttpCallBack httpCallBack) {
        Call<GetData> call = mSuperSDKApi.getPaymentVerify(paramMap);
        call.enqueue(new Callback<GetData>() {
            @Override
            public void onResponse(Call<GetData> call, Response<GetData> response) {
                if (response.isSuccessful()) {
                    GetData result = response.body();
                    if (result == null) {
                        String errorCode = "-1";
                        String errorMsg = "訂單驗證 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, "訂單驗證 Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        if (result.getStatus() == API_RESPONSE_SUCCESS) {
                            // The whole GetData is passed on, leaving the caller to read the
                            // verification details.
                            httpCallBack.onSuccess(result);
                        } else {
                            String errorCode = String.valueOf(result.getStatus());
                            String errorMsg = result.getMessage();
                            httpCallBack.onFail(errorCode, errorMsg);
                            logger.showLog(0, "訂單驗證 Response 失敗 result = " + errorCode + " , " + errorMsg);
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = "訂單驗證 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, "訂單驗證 Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<GetData> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = "訂單驗證 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, "訂單驗證 Response 失敗 result =" + t.toString());
            }
        });
    }

    /**
     * This goes through the shared handler, so its messages carry the same label as the two send
     * calls above.
     */
    public synchronized void callSendServer(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        Call<CommonResponse> call = mSuperSDKApi.getSendLogResponse(paramMap);
        callCommoneResponseData(call, httpCallBack);
    }

    /**
     * Announcement replies are passed whole to onSuccess, and the caller pulls out the entries.
     */
    public synchronized void announcementApi(Map<String, String> paramMap, HttpCallBack httpCallBack) {
        Call<AnnouncementResponse> call = mSuperSDKApi.getAnnouncementList(paramMap);
        callAnnouncement(call, httpCallBack);
    }

    /**
     * This is the shared handler for loginApi and regBindApi. whichApi is captured by the
     * callback, so it must stay effectively final; it only changes the message and log text, and
     * both calls otherwise behave the same.
     */
    private synchronized void callApi(String whichApi, Call<LoginResponse> call, final HttpCallBack httpCallBack) {
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse == null) {
                        String errorCode = "-1";
                        String errorMsg = whichApi + " 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, whichApi + "Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        // Only a status of 0 leads to onSuccess with the full LoginResponse. For
                        // example, status 3 becomes onFail("3", the server's message).
                        if (loginResponse.getResponseStatus() == API_RESPONSE_SUCCESS) {
                            httpCallBack.onSuccess(loginResponse);
                        } else {
                            String errorCode = String.valueOf(loginResponse.getResponseStatus());
                            String errorMsg = loginResponse.getResponseMessage();
                            httpCallBack.onFail(errorCode, errorMsg);
                            logger.showLog(0, whichApi + "Response 失敗 result = " + errorCode + " , " + errorMsg);
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = whichApi + " 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, whichApi + "Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = whichApi + " 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, whichApi + "Response 失敗 result =" + t.toString());
            }
        });
    }

    /**
     * This is the shared handler for authSendApi, callAuthCodeApi and callSendServer. Its messages
     * use one fixed label for all three, and onSuccess receives the whole CommonResponse.
     */
    private void callCommoneResponseData(Call<CommonResponse> call, final HttpCallBack httpCallBack) {
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (response.isSuccessful()) {
                    CommonResponse commonResponse = response.body();
                    if (commonResponse == null) {
                        String errorCode = "-1";
                        String errorMsg = "Send Sid 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, "Send Sid Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        // This is the same zero-status test as the other handlers. Here the body
                        // has already been checked as non-null, so reading its status cannot fail
                        // on an empty reply.
                        if (commonResponse.getResponseStatus() == API_RESPONSE_SUCCESS) {
                            httpCallBack.onSuccess(commonResponse);
                        } else {
                            String errorCode = String.valueOf(commonResponse.getResponseStatus());
                            String errorMsg = commonResponse.getResponseMessage();
                            httpCallBack.onFail(errorCode, errorMsg);
                            logger.showLog(0, "Send Sid Response 失敗 result = " + errorCode + " , " + errorMsg);
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = "Send Sid 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, "Send Sid Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = "Send Sid 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, "Send Sid Response 失敗 result = " + t.toString());
            }
        });
    }

    /**
     * Handles announcement replies with the same order of checks as callApi. A non-2xx reply, an
     * empty body, a non-zero status and a transport error each produce exactly one onFail call
     * plus one log line.
     */
    private void callAnnouncement(Call<AnnouncementResponse> call, final HttpCallBack httpCallBack) {
        call.enqueue(new Callback<AnnouncementResponse>() {
            @Override
            public void onResponse(Call<AnnouncementResponse> call, Response<AnnouncementResponse> response) {
                if (response.isSuccessful()) {
                    AnnouncementResponse announcementResponse = response.body();
                    if (announcementResponse == null) {
                        String errorCode = "-1";
                        String errorMsg = "遊戲公告 伺服器錯誤";
                        httpCallBack.onFail(errorCode, errorMsg);
                        logger.showLog(0, "遊戲公告 Response 失敗 result = " + "伺服器錯誤");
                    } else {
                        if (announcementResponse.getResponseStatus() == API_RESPONSE_SUCCESS) {
                            httpCallBack.onSuccess(announcementResponse);
                        } else {
                            String errorCode = String.valueOf(announcementResponse.getResponseStatus());
                            String errorMsg = announcementResponse.getResponseMessage();
                            httpCallBack.onFail(errorCode, errorMsg);
                            logger.showLog(0, "遊戲公告 Response 失敗 result = " + errorCode + " , " + errorMsg);
                        }
                    }
                } else {
                    String errorCode = "-1";
                    String errorMsg = "遊戲公告 伺服器錯誤" + " HttpCode: " + response.code();
                    httpCallBack.onFail(errorCode, errorMsg);
                    logger.showLog(0, "遊戲公告 Response 失敗 result = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<AnnouncementResponse> call, Throwable t) {
                String errorCode = "-1";
                String errorMsg = "遊戲公告 伺服器錯誤";
                httpCallBack.onFail(errorCode, errorMsg);
                logger.showLog(0, "遊戲公告 Response 失敗 result = " + t.toString());
            }
        });
    }
}
