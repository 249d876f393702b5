/*
 * Re-logs a user in silently from credentials kept in SharedPreferencesUtils, with one entry point
 * per provider: Google, Line, Google Play, Facebook, account/password, phone and guest. Each entry
 * point builds a MapCommponent request (game id, provider fields, device id, then a verify code
 * over the map) and hands it to a private caller that sends it through mApiComponent.loginApi. On
 * success with info data, the caller reports an Info to the SuperSDKCallback, saves the session
 * and, on most paths, logs analytics events. On failure it reports an ErrorInfo, clears the stored
 * preferences and may show an alert dialog through showErrorMessage.
 */
package com.fenranix.auth.api.manager;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.fenranix.auth.Logger;
import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.event.LogEventManager;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.signIn.SdkLineSignIn;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.LocaleManager;
import com.fenranix.auth.utils.MapCommponent;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.fenranix.auth.utils.WecanUtil;

import java.io.IOException;
import java.util.Map;

/**
 * One instance holds a single preferences helper and API component, which every provider path
 * shares; a failed login on any path clears that shared preference store.
 */
public class AutoLoginApiManager {

    /**
     * Source of the stored credentials read by each login path, and the store that every failure
     * handler clears.
     */
    private SharedPreferencesUtils mSharedPreferencesUtils;
    /**
     * Taken from the static SuperSDKManager.mLogger when the object is built, so it is whatever
     * that logger was at construction time.
     */
    private Logger mLogger;
    private ApiComponent mApiComponent;


    /**
     * Call google login api
     */
    public void googleLogin(final Context context, final SuperSDKCallback superSDKCallback) {
        // The Google token fetch blocks, so it runs inside the RefreshToken AsyncTask; the context
        // is passed as the task's only parameter and read there as params[0].
        new RefreshToken(superSDKCallback).execute(context);
    }

    /**
     * Builds the preferences helper and API component from the given context; showErrorMessage
     * later casts contexts passed to the login methods to Activity, so those should be activities.
     */
    public AutoLoginApiManager(Context context) {
        mSharedPreferencesUtils = new SharedPreferencesUtils(context);
        mLogger = SuperSDKManager.mLogger;
        mApiComponent = new ApiComponent(context, mLogger);
    }

    /**
     * Shared response handling for the Google path, also reached from RefreshToken.doInBackground
     * after the token request.
     */
    private void callGoogleLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mLogger.showLog(2, "Call google login api success");

                LoginResponse response = (LoginResponse) data;
                // A response without info data is treated as a server error, code "-3", with a
                // localized message; no session is stored and the preferences are left as they
                // are.
                if (response.getInfoData() == null) {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                } else {
                    String session = response.getResponseSession();

                    String memberAccount = response.getInfoData().getMemberAccount();
                    // The Info carries the provider label, the server session and the member
                    // account, which is also sent to analytics as the user id.
                    Info info = new Info("Google", session, memberAccount);
                    superSDKCallback.onSuccess(info);

                    // The session is written only after the caller's onSuccess has run, through a
                    // new helper built from the callback's context rather than the shared field.
                    new SharedPreferencesUtils(context).setSession(session);
                    LogEventManager logEventManager = new LogEventManager(context);
                    logEventManager.logUserId(memberAccount);
                    logEventManager.loginEvent("Google");
                }

            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call google login api fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                // Clearing happens after the caller is told of the failure, so stored credentials
                // are gone for the next automatic login attempt.
                mSharedPreferencesUtils.clear();

                // The dialog is optional and depends on the SDK-wide alert flag; the failure
                // callback fires either way.
                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }
            }

        });
    }


    /**
     * Call line login api
     */
    public void lineLogin(final Context context, final SuperSDKCallback superSDKCallback) {

        // The Line token refresh runs on a new worker thread, so lineLogin returns at once and the
        // result arrives later through the callback.
        new Thread(() -> {
            String lineId = mSharedPreferencesUtils.getLineId();
            // Refreshes the Line access token synchronously on this worker thread; a null result
            // is the failure signal handled below.
            String lineAccessToken = SdkLineSignIn.getInstance().refreshAccessToken(context);
            if (lineAccessToken == null) {
                // Error code "-1" marks a local token refresh failure, as opposed to codes
                // supplied by the server in the API failure handlers.
                ErrorInfo errorInfo = new ErrorInfo("-1", LocaleManager.getLocalizedResources(context).getString(R.string.line_access_token_refresh_failed), context);

                // The callback and the dialog run on the UI thread, so this thread can end.
                new Handler(Looper.getMainLooper()).post(() -> {
                    superSDKCallback.onFail(errorInfo);
                    // Clearing runs on the main thread right after onFail, in the same order the
                    // API failure handlers use.
                    mSharedPreferencesUtils.clear();

                    // Show error message
                    if (SuperSDKManager.instance(context).isShowAlert()) {
                        showErrorMessage(errorInfo.getErrorMessage(), context);
                    }
                });

            } else {
                mLogger.showLog(2, "Line ID = " + lineId);
                MapCommponent mapCommponent = new MapCommponent();
                mapCommponent.setGameId(SuperSDKManager.gameID);
                mapCommponent.setLineId(lineId);
                mapCommponent.setLineToken(lineAccessToken);
                // The verify code is computed from the map after every other field is set; setting
                // a field afterwards would leave it out of the code.
                mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

                // The request is started from the worker thread; the thread the HttpCallBack runs
                // on is decided by ApiComponent.
                callLineLoginApi(context, mapCommponent.getMap(), superSDKCallback);
            }

        }).start();

    }

    /**
     * Same flow as the Google handler, but labels the result "Line" and also records a register
     * event.
     */
    private void callLineLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mLogger.showLog(2, "Call line login api success");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() == null) {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                } else {
                    String session = response.getResponseSession();

                    String memberAccount = response.getInfoData().getMemberAccount();
                    Info info = new Info("Line", session, memberAccount);
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                    LogEventManager logEventManager = new LogEventManager(context);
                    logEventManager.logUserId(memberAccount);
                    logEventManager.loginEvent("Line");
                    // Only the Line path logs registerEvent in addition to loginEvent.
                    logEventManager.registerEvent("Line");
                }

            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call line login api fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();

                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }
            }

        });
    }


    /**
     * Call Wecan API GooglePlayService login
     */
    public void googlePlayLogin(Context context, SuperSDKCallback superSDKCallback) {
        // When the Play services check returns false, nothing more is done here; the callback is
        // handed to the check itself.
        boolean check = WecanUtil.isGooglePlayServicesAvailable(superSDKCallback, context);
        if (check) {
            // The stored mid plus the Google advertising id form the identity for this login; no
            // token is fetched.
            String mId = mSharedPreferencesUtils.getMid();

            MapCommponent mapCommponent = new MapCommponent();
            mapCommponent.setGameId(SuperSDKManager.gameID);
            mapCommponent.setMid(mId);
            mapCommponent.setDeviceId(WecanUtil.googleAAID);
            mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

            callGooglePlayLoginApi(context, mapCommponent.getMap(), superSDKCallback);
        }
    }

    /**
     * Unlike the Google and Line handlers, success here reports an empty member account and logs
     * no analytics events.
     */
    private void callGooglePlayLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                // Pass data to developer
                mLogger.showLog(3, "Call Wecan API GooglePlayService login success ");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() != null) {
                    String session = response.getResponseSession();

                    // The member account is passed as an empty string, so callers cannot read an
                    // account id from a Google Play login.
                    Info info = new Info("google_play_game", session, "");
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                } else {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                    // The log line is written after the failure callback has already run.
                    mLogger.showLog(0, "Json info data is null !!");

                }
            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call Wecan API GooglePlayService login fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();

                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }
            }
        });
    }


    /**
     * Call facebook login api
     */
    public void facebookLogin(final Context context, final SuperSDKCallback superSDKCallback) {

        // The Facebook id is read before the async refresh starts, so the request uses the id
        // stored at call time.
        final String mFacebookId = mSharedPreferencesUtils.getFacebookId();

        // The Facebook SDK refreshes the current access token asynchronously; the request is built
        // only in the success callback, using the new token.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                // The Play services check runs after the token refresh, so a refreshed token is
                // discarded when the check fails.
                boolean check = WecanUtil.isGooglePlayServicesAvailable(superSDKCallback, context);
                if (check) {
                    mLogger.showLog(2, "Refresh facebook token success : " + accessToken);

                    String mFBToken = accessToken.getToken();
                    mLogger.showLog(2, "Facebook id= " + mFacebookId);

                    MapCommponent mapCommponent = new MapCommponent();
                    mapCommponent.setGameId(SuperSDKManager.gameID);
                    mapCommponent.setFbId(mFacebookId);
                    mapCommponent.setFbToken(mFBToken);
                    mapCommponent.setDeviceId(WecanUtil.googleAAID);
                    mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

                    callFacebookLoginApi(context, mapCommponent.getMap(), superSDKCallback);
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                mLogger.showLog(2, "Refresh facebook token fail : " + exception);
                // On refresh failure the store is cleared before onFail, the error code is "-1"
                // with the exception's message, and no dialog is shown on this path.
                mSharedPreferencesUtils.clear();
                superSDKCallback.onFail(new ErrorInfo("-1", exception.getMessage(), context));
            }
        });

    }

    /**
     * Mirrors the Google handler, labeling results "Facebook" for both the Info and the login
     * event.
     */
    private void callFacebookLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mLogger.showLog(2, "Call facebook login api success");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() == null) {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                } else {
                    String session = response.getResponseSession();

                    String memberAccount = response.getInfoData().getMemberAccount();
                    Info info = new Info("Facebook", session, memberAccount);
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                    LogEventManager logEventManager = new LogEventManager(context);
                    logEventManager.logUserId(memberAccount);
                    logEventManager.loginEvent("Facebook");
                }

            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call facebook login api fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();
                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }
            }

        });
    }

    /**
     * Call iCan login api
     */
    public void wecanLogin(final Context context, SuperSDKCallback superSDKCallback) {
        boolean check = WecanUtil.isGooglePlayServicesAvailable(superSDKCallback, context);
        if (check) {
            // Account and password come straight from the preferences store and are sent as
            // stored.
            String account = mSharedPreferencesUtils.getGameAccount();
            String password = mSharedPreferencesUtils.getPassword();

            MapCommponent mapCommponent = new MapCommponent();
            mapCommponent.setGameId(SuperSDKManager.gameID);
            mapCommponent.setAccount(account);
            mapCommponent.setPassword(password);
            mapCommponent.setDeviceId(WecanUtil.googleAAID);
            mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

            callWecanLoginApi(context, mapCommponent.getMap(), superSDKCallback);
        }
    }

    /**
     * Handles the account/password login response; results and the login event are labeled
     * "Wecan".
     */
    private void callWecanLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mLogger.showLog(2, "Call iCan login api success");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() == null) {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                } else {
                    String session = response.getResponseSession();

                    String memberAccount = response.getInfoData().getMemberAccount();
                    Info info = new Info("Wecan", session, memberAccount);
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                    LogEventManager logEventManager = new LogEventManager(context);
                    logEventManager.logUserId(memberAccount);
                    logEventManager.loginEvent("Wecan");
                }

            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call iCan login api fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();
                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }

            }
        });
    }


    /**
     * Call Wecan API Phone login
     */
    public void mobileLogin(final Context context, SuperSDKCallback superSDKCallback) {
        boolean check = WecanUtil.isGooglePlayServicesAvailable(superSDKCallback, context);
        if (check) {
            mLogger.showLog(3, "CallPhoneLoginApi method");

            String phoneNumber = mSharedPreferencesUtils.getPhone();
            String countryCode = mSharedPreferencesUtils.getCountryCode();
            String password = mSharedPreferencesUtils.getPassword();
            // time is the current epoch time in milliseconds, built into the string below.
            String time = String.valueOf(System.currentTimeMillis());
            String verifyContent = "country=" + countryCode + "&game_id=" + SuperSDKManager.gameID + "&mobile=" + phoneNumber + "&password=" + password + "&platform=G&time=" + time;
            String md5 = EncryptionUtils.md5(verifyContent);

            mLogger.showLog(2, "MD5 : " + md5);

            // The request map holds mobile, country code and password; its verify code comes from
            // md5VerifyCode2, as in the other paths.
            MapCommponent mapCommponent = new MapCommponent();
            mapCommponent.setGameId(SuperSDKManager.gameID);
            mapCommponent.setMobile(phoneNumber);
            mapCommponent.setCountryCode(countryCode);
            mapCommponent.setPassword(password);
            mapCommponent.setDeviceId(WecanUtil.googleAAID);
            mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

            callMobileLoginApi(context, mapCommponent.getMap(), superSDKCallback);

        }
    }


    /**
     * Like the Google Play handler, success reports an empty member account and logs no analytics
     * events.
     */
    private void callMobileLoginApi(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                // Pass data to developer
                mLogger.showLog(2, "Call Wecan API Phone login success ");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() != null) {
                    String session = response.getResponseSession();

                    Info info = new Info("Mobile", session, "");
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                } else {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                    mLogger.showLog(0, "Json info data is null !!");

                }
            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call Wecan API Phone login fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();

                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }

            }
        });

    }

    /**
     * Call Wecan API guest login
     */
    public void guestLogin(final Context context, SuperSDKCallback superSDKCallback) {
        boolean check = WecanUtil.isGooglePlayServicesAvailable(superSDKCallback, context);
        if (check) {
            mLogger.showLog(3, "CallGuestLoginApi method");
            // The stored uuid alone identifies the guest, together with the device id.
            String uuid = mSharedPreferencesUtils.getUuid();

            MapCommponent mapCommponent = new MapCommponent();
            mapCommponent.setGameId(SuperSDKManager.gameID);
            mapCommponent.setUuid(uuid);
            mapCommponent.setDeviceId(WecanUtil.googleAAID);
            mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

            callGuestLogin(context, mapCommponent.getMap(), superSDKCallback);
        }
    }

    /**
     * Handles the guest login response; results and the login event are labeled "Guest".
     */
    private void callGuestLogin(final Context context, Map<String, String> map, final SuperSDKCallback superSDKCallback) {
        mApiComponent.loginApi(map, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                mLogger.showLog(2, "Call guest login api success");

                LoginResponse response = (LoginResponse) data;
                if (response.getInfoData() == null) {
                    superSDKCallback.onFail(new ErrorInfo("-3", LocaleManager.getLocalizedResources(context).getString(R.string.server_error), context));
                } else {
                    String session = response.getResponseSession();

                    String memberAccount = response.getInfoData().getMemberAccount();
                    Info info = new Info("Guest", session, memberAccount);
                    superSDKCallback.onSuccess(info);

                    new SharedPreferencesUtils(context).setSession(session);
                    LogEventManager logEventManager = new LogEventManager(context);
                    logEventManager.logUserId(memberAccount);
                    logEventManager.loginEvent("Guest");
                }

            }

            @Override
            public void onFail(String errorCode, String error) {
                mLogger.showLog(0, "Call guest login api fail : " + error);
                ErrorInfo errorInfo = new ErrorInfo(errorCode, error, context);
                superSDKCallback.onFail(errorInfo);

                mSharedPreferencesUtils.clear();

                if (SuperSDKManager.instance(context).isShowAlert()) {
                    showErrorMessage(errorInfo.getErrorMessage(), context);
                }
            }

        });
    }

    /**
     * Error Handle
     */
    private void showErrorMessage(String errorMessage, final Context context) {

        mLogger.showLog(3, "Show error message method");
        // Title and button text come from the localized resources, while the message is the
        // ErrorInfo text passed in.
        Resources resources = LocaleManager.getLocalizedResources(context);
        // The cast requires the context to be an Activity, or a ClassCastException is thrown; the
        // dialog is skipped when that activity is finishing.
        if (!((Activity) context).isFinishing()) {
            // A null listener on the positive button just dismisses the dialog when it is tapped.
            new AlertDialog.Builder(context)
                    .setTitle(resources.getString(R.string.error_title))
                    .setMessage(errorMessage)
                    .setPositiveButton(resources.getString(R.string.confirm_btn), null)
                    .show();
        }

    }

    /**
     * RefreshToken Google Token
     */
    private class RefreshToken extends AsyncTask<Context, Void, String> {

        /**
         * The callback for this one request, passed on to the Play services check and to
         * callGoogleLoginApi.
         */
        private SuperSDKCallback mSuperSDKCallback;

        private RefreshToken(SuperSDKCallback callback) {
            this.mSuperSDKCallback = callback;
        }

        /**
         * Runs on the AsyncTask background thread, where the blocking GoogleAuthUtil.getToken call
         * is allowed.
         */
        @Override
        protected String doInBackground(Context... params) {

            boolean check = WecanUtil.isGooglePlayServicesAvailable(mSuperSDKCallback, params[0]);
            if (check) {

                String mGoogleToken = "";
                String mGoogleId = mSharedPreferencesUtils.getGoogleId();
                // The "audience:server:client_id:" scope asks Google for a token addressed to the
                // server client id read from the app's resources.
                String mClientId = "audience:server:client_id:" + WecanUtil.getStringFromXml(params[0], "client_id");
                String mEmail = mSharedPreferencesUtils.getGameAccount();

                // The stored game account is used as the Google account name, with the standard
                // "com.google" account type.
                Account account = new Account(mEmail, "com.google");
                try {
                    // If getToken throws IOException or GoogleAuthException, mGoogleToken stays
                    // empty and the login request below is still sent with that empty token.
                    mGoogleToken = GoogleAuthUtil.getToken(params[0], account, mClientId);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                }

                Map<String, String> map;

                MapCommponent mapCommponent = new MapCommponent();
                mapCommponent.setGameId(SuperSDKManager.gameID);
                mapCommponent.setGoogleId(mGoogleId);
                mapCommponent.setGoogleToken(mGoogleToken);
                mapCommponent.setDeviceId(WecanUtil.googleAAID);
                // As in every path, the verify code is set last so it covers game id, Google id,
                // token and device id.
                mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

                map = mapCommponent.getMap();

                // The login API is called from the background thread, and its callbacks report to
                // the same SuperSDKCallback.
                callGoogleLoginApi(params[0], map, mSuperSDKCallback);

                return mGoogleToken;
            }
             else {
                // An empty string is returned when the Play services check fails, and no request
                // is made.
                return "";
            }

        }

    }

}
