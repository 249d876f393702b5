/*
 * Connects an Egret native game runtime to a platform login and payment SDK, with subclasses
 * supplying the SDK-specific calls. initSDK stores the activity and runtime and then calls
 * setExternalInterfaces, which registers named handlers the game can call; each handler forwards
 * its message to an overridable method. Results go back to the game through the callInterface
 * methods, which call the runtime's external interfaces. Login success reaches the game only after
 * two flags are set: one when the SDK finishes logging in and one when launchComplete reports that
 * the game has launched. Whichever of the two arrives second triggers checkLoginSuccess.
 */
package com.fenranix.rxqy.sdk;

import android.content.Intent;
import android.util.Log;

import com.fenranix.rxqy.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSDK {
    protected  MainActivity mainContext;
    protected  EgretNativeAndroid nativeAndroid;
    public boolean isHandleExit = false;

    /**
     * JSON payload handed to the game through nativeSdkLoginSuccess; subclasses fill it when their
     * SDK login succeeds.
     */
    protected  String loginJsonParam  = "";
    /**
     * Cleared by checkLoginSuccess once the payload is sent, so each SDK login is forwarded only
     * once.
     */
    protected  boolean isSdkLoginComplete  = false;
    /**
     * True while a login request is outstanding; it stops launchComplete from starting a second
     * login.
     */
    protected  boolean isShowSdkLoginPanel  = false;

    protected  boolean isSdkInitComplete  = false;
    protected  boolean isLaunchInitComplete  = false;

    public boolean exitGame(Boolean bEgretCallSdkExit) {
        return true;
    }
    public void onDestroy() {
    }
    public void pay(String jsonParam) {
    }
    public void sendRoleInfo(String jsonParam) {
    }
    public void onStart() {
    }
    public void onResume() {
    }
    public void onPause() {
    }
    public void onStop() {
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public void onRestart() {
    }
    public void onNewIntent(Intent intent) {
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
    public String getChannelInfo() {
        return "";
    }

    public void exitSdk() {
    }
    public void updateHtmlSize(String jsonParam){
        try {
            JSONObject data = new JSONObject(jsonParam);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * setExternalInterfaces dereferences nativeAndroid, so the runtime passed here must not be
     * null. isLaunchInitComplete is not reset here, so a launch reported before init is still
     * honoured by subclasses.
     */
    public void initSDK(MainActivity activity, EgretNativeAndroid nativeAndroid) {
        mainContext = activity;
        this.nativeAndroid  =  nativeAndroid;

        setExternalInterfaces();
        this.isSdkInitComplete = false;
        this.isShowSdkLoginPanel = false;
    }
    /**
     * Example: if the SDK login finishes first, only isSdkLoginComplete is true and nothing is
     * sent; the later launchComplete sets the second flag and calls back here, which clears the
     * flags and sends loginJsonParam.
     */
    public void checkLoginSuccess(){
        if(this.isSdkLoginComplete && this.isLaunchInitComplete){
            this.isSdkLoginComplete = false;
            this.isShowSdkLoginPanel = false;
            this.callInterfaceLoginSuccess(this.loginJsonParam);
        }
    }
    public void launchComplete(String jsonParam){
        this.isLaunchInitComplete = true;
        if(this.isSdkLoginComplete){
            Log.i("--BaseSDK ", "isSdkLoginComplete");
            this.checkLoginSuccess();
        }else{
            // If the SDK is not initialized yet, nothing starts here; the subclasses' initSDK
            // starts the login instead when it sees isLaunchInitComplete.
            if(this.isSdkInitComplete && this.isShowSdkLoginPanel == false){
                Log.i("--BaseSDK ", "login()");
                this.login("");
            }
        }
    }
    /**
     * Subclasses call this first and then start their own login, so the panel flag is set before
     * any SDK callback can arrive.
     */
    public void login(String jsonParam) {
        this.isShowSdkLoginPanel = true;
    }
    /**
     * The base version ignores the flag and only tells the game "loginout".
     */
    public void loginOut(boolean IsShowLoginInterface){
        this.callInterfaceSdkLoginOut("loginout");
    }
    /**
     * Setting isShowSdkLoginPanel here means a later launchComplete will not start a login on its
     * own.
     */
    public  void switchLogin(){
        this.isLaunchInitComplete = false;
        this.isSdkLoginComplete = false;
        this.isShowSdkLoginPanel = true;
        this.callInterfaceSdkLoginOut("switch");
    }

    protected void setExternalInterfaces() {
        this.nativeAndroid.setExternalInterface("callNativeSdkPay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                 pay(message);
            }
        });

        this.nativeAndroid.setExternalInterface("callNativeSdkRoleInfo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                sendRoleInfo(message);
            }
        });

        // The message must be JSON with a boolean showSdkLogin; bad JSON or a missing key lands in
        // the catch, and no logout happens.
        this.nativeAndroid.setExternalInterface("callNativeSdkLoginout", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.i("--BaseSDK ", "loginOut()_"+message);
                try {
                    JSONObject data = new JSONObject(message);
                    boolean  showSdkLogin = data.getBoolean("showSdkLogin");
                    if(showSdkLogin){
                        loginOut(true);
                    }else{
                        loginOut(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        this.nativeAndroid.setExternalInterface("callNativeSdkLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                login(message);
            }
        });
        this.nativeAndroid.setExternalInterface("callNativeSdkSwitchLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                switchLogin();
            }
        });
        this.nativeAndroid.setExternalInterface("callNativeHtmlSize", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                updateHtmlSize(message);
            }
        });
        this.nativeAndroid.setExternalInterface("callNativeGetChannel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The channel string is not returned to the caller; it is sent back asynchronously
                // through nativeGetChannel.
                nativeAndroid.callExternalInterface("nativeGetChannel",getChannelInfo());
            }
        });
    }
    protected void callInterfaceLoginSuccess(String jsonParam) {
        // The null check lets these notifications be called safely before a runtime is attached.
        if (this.nativeAndroid != null) {
            this.nativeAndroid.callExternalInterface("nativeSdkLoginSuccess", jsonParam);
        }
    }
    protected void callInterfacePayComplete(String jsonParam) {
        if (this.nativeAndroid != null) {
            this.nativeAndroid.callExternalInterface("nativeSdkPayComplete", jsonParam);
        }
    }
    protected void callInterfaceSdkLoginOut(String jsonParam) {
        if (this.nativeAndroid != null) {
            this.nativeAndroid.callExternalInterface("nativeSdkLoginOut", jsonParam);
        }
    }
    public void callInterfaceReportStep(String jsonParam) {
        if (this.nativeAndroid != null) {
            this.nativeAndroid.callExternalInterface("nativeReportStepInfo", jsonParam);
        }
    }
    /**
     * Replacing the runtime re-registers every handler on the new one; the handlers would
     * otherwise stay bound only to the old runtime.
     */
    public void setNativeAndroid(EgretNativeAndroid nativeAndroid) {
        this.nativeAndroid  =  nativeAndroid;
        setExternalInterfaces();
    }
}
