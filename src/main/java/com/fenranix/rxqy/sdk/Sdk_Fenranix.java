/*
 * Binds the game to SuperSDKManager for login, purchases and event logging, and starts AppsFlyer
 * attribution tracking, which only logs what it receives. initSDK sets up both libraries, marks
 * the SDK ready, and starts a login if the game has already launched. login stores the SDK session
 * in loginJsonParam and the callback type in loginUserType, then leaves delivery to
 * checkLoginSuccess. sendRoleInfo records serverId, which the purchase success callback later
 * attaches to its event. A user-center handler added to the base handlers picks guest binding or
 * the member center based on loginUserType.
 */
package com.fenranix.rxqy.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.rxqy.MainActivity;
import com.fenranix.rxqy.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class Sdk_Fenranix  extends BaseSDK{

    /**
     * Assigned in initSDK after the handlers are registered. The handlers only dereference it when
     * they are invoked, so pay, login and loginOut need initSDK to have finished first.
     */
    private SuperSDKManager superSDKManager;

    private boolean isLoginBackExit  = false;
    /**
     * Callback type from the last successful login; the value "Guest" routes the user center to
     * guest binding.
     */
    private String loginUserType = "";
    /**
     * Empty until sendRoleInfo runs; it is sent as "server" with the first-pay event.
     */
    private String serverId = "";

    public boolean exitGame(Boolean bEgretCallSdkExit) {
        return true;
    }

    public void initSDK(MainActivity activity, EgretNativeAndroid nativeAndroid) {
        // The super call registers the handlers, including the user-center handler added by this
        // class's override, and resets the init and login-panel flags before the SDKs are set up.
        super.initSDK(activity, nativeAndroid);

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppsFlyer", "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer", "error onAttributionFailure : " + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().init(activity.getString(R.string.apps_flyer_key), conversionListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.mainContext);

        this.superSDKManager = SuperSDKManager.instance(activity);
        this.superSDKManager.initialize(1,activity.getString(R.string.ican_gameId), activity.getString(R.string.ican_gameKey),0);
        this.superSDKManager.setLogEnable(false);
        this.superSDKManager.setLogLevel(2);

        // Set only after initialize, so from here on launchComplete can start the login itself.
        this.isSdkInitComplete = true;

        this.isHandleExit = false;
        // Covers a game that launched before the SDK was ready; launchComplete skipped the login
        // then because isSdkInitComplete was false.
        if(this.isLaunchInitComplete){
            this.login("");
        }
    }
    @Override
    public void onDestroy() {

    }
    @Override
    public void pay(String jsonParam) {
        try {
            JSONObject data = new JSONObject(jsonParam);
            IabModel iabModel = new IabModel();
            iabModel.setProductId(data.getString("productId"));
            iabModel.setStandAlone(this.mainContext.sdkStandAlone);
            iabModel.setExtra(data.getString("orderId"));
            this.superSDKManager.startPurchase(this.mainContext, iabModel, new PurchaseCallback() {
                @Override
                public void onFail(ErrorInfo errorInfo) {
                    Toast.makeText(mainContext,errorInfo.getErrorCode() +":"+errorInfo.getErrorMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess() {
                    Bundle bundle = new Bundle();
                    bundle.putString("server", serverId);
                    superSDKManager.logEvent(mainContext, "ican_first_pay", bundle);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getAccountBySession(String session) throws  Exception{
        String strURL = "http://sdk.example/ApiSdk/getAccountId/g/6/p/tw/pf/3?time=1605097334&data=SESSION_DATA_PLACEHOLDER&sign=SIGN_PLACEHOLDER";

        URL url=new URL(strURL);
        HttpURLConnection conn=(HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5*1000);
        conn.setRequestMethod("GET");
        int code = conn.getResponseCode();
        if (code == 200){
            conn.getResponseMessage();
            conn.getInputStream().close();
        }
        conn.disconnect();
        return  null;
    }
    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();

        this.nativeAndroid.setExternalInterface("callNativeSdkUserCenter", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                if("Guest".equals(loginUserType)){
                    superSDKManager.showGuestBinding(mainContext,new SuperSDKCallback(){
                        @Override
                        public void onSuccess(Info ret) {
                            String callbackType = ret.getCallbackType();
                            if("GuestBinding".equals(callbackType)){
                                loginOut(true);
                                callInterfaceSdkLoginOut("loginout");
                            }
                        }
                        @Override
                        public void onFail(ErrorInfo errorInfo) {

                        }
                    });
                }else{
                    superSDKManager.showMemberCenter(mainContext, new SuperSDKCallback() {
                        @Override
                        public void onSuccess(Info ret) {
                            loginOut(false);
                            mainContext.nativeAppRestart();
                        }
                        @Override
                        public void onFail(ErrorInfo errorInfo) {

                        }
                    });
                }
            }
        });

    }
    @Override
    public void login(String jsonParam){
        super.login(jsonParam);
        this.superSDKManager.startLogin(this.mainContext,  new SuperSDKCallback(){
            @Override
            public void onSuccess(Info ret) {
                String session = ret.getSession();
                String callbackType = ret.getCallbackType();
                String debugWhitelist = ret.getDebugWhitelist();
                Sdk_Fenranix.this.loginUserType = callbackType;
                Log.i("Sdk_Fenranix",session+"_"+callbackType+"_"+debugWhitelist);
                isSdkLoginComplete = true;
                loginJsonParam = "{\"uid\": \""+session+"\",\"key\": \""+session+"\"}";
                checkLoginSuccess();
            }
            @Override
            public void onFail(ErrorInfo errorInfo) {
                Toast.makeText(mainContext,errorInfo.getErrorCode() +":"+errorInfo.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Replaces the base version, so no nativeSdkLoginOut is sent from here; callers that need the
     * game told must do so themselves.
     */
    public void  loginOut(boolean IsShowLoginInterface){
        Log.i("--Sdk_Fenranix ","loginOut()");
        this.superSDKManager.logout(this.mainContext);

        if(IsShowLoginInterface){
            this.login("");
        }
    }

    @Override
    public void checkLoginSuccess(){
        super.checkLoginSuccess();
    }


    public void  switchLogin(){
        super.switchLogin();
    }

    public void exitSdk() {
        Log.i("--EXIT ","U8User.getInstance().exit()");
    }

    @Override
    public void sendRoleInfo(String jsonParam){
        try {
            String eventName="";
            JSONObject data = new JSONObject(jsonParam);
            int type =  data.getInt("type");
            this.serverId = String.valueOf(data.getInt("serverId"));
            Bundle bundle = new Bundle();
            bundle.putString("ican_level", String.valueOf(data.getInt("userLv")));
            bundle.putString("server", this.serverId);
            if (type  == 1) { //角色登陆
                eventName = "enterServer";
            } else if (type  == 2) {
                eventName = "ican_create";
            }else if (type  == 3) {
                eventName = "ican_level";
            }else if (type  == 4) { //退出游戏
                eventName = "exitServer";
            }

            this.superSDKManager.logEvent(this.mainContext, eventName, bundle);
            if ("enterServer".equals(eventName)) { //角色登陆
                // accountId is read only for enterServer events, and the result of sendSidToServer
                // is ignored.
                this.superSDKManager.sendSidToServer(data.getString("accountId"), String.valueOf(data.getInt("serverId")),new SuperSDKCallback() {
                    @Override
                    public void onSuccess(Info ret) {
                    }
                    @Override
                    public void onFail(ErrorInfo errorInfo) {
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public String getChannelInfo(){
        return "";
    }


    @Override
    public void onStart() {

    }
    @Override
    public void onResume() {
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onStop() {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    @Override
    public void onRestart() {
    }
    @Override
    public void onNewIntent(Intent intent) {
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
