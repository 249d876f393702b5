package com.fenranix.rxqy.sdk;

import android.content.Intent;
import android.util.Log;

import com.fenranix.rxqy.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;

public class Sdk_Test extends BaseSDK{
    private boolean isLoginBackExit  = false;
    public boolean exitGame(Boolean bEgretCallSdkExit) {
        return true;
    }

    public void initSDK(MainActivity activity, EgretNativeAndroid nativeAndroid) {
        super.initSDK(activity, nativeAndroid);
        // Ready as soon as the base setup returns. If the game has already launched, the login
        // starts here; otherwise launchComplete starts it.
        this.isSdkInitComplete = true;

        this.isHandleExit = false;
        if(this.isLaunchInitComplete){
            this.login("");
        }
    }
    @Override
    public void onDestroy() {

    }
    @Override
    public void pay(String jsonParam) {

    }


    @Override
    public void login(String jsonParam){
        super.login(jsonParam);
            isSdkLoginComplete = true;
            loginJsonParam = "{\"uid\": \"uid\",\"key\": \"key\"}";
            checkLoginSuccess();
    }


    public void  loginOut(boolean IsShowLoginInterface){
        super.loginOut(IsShowLoginInterface);
    }

    public void checkLoginSuccess(){
        super.checkLoginSuccess();
    }
    @Override
    public void  switchLogin(){
        super.switchLogin();
    }

    public void exitSdk() {
        Log.i("--EXIT ","U8User.getInstance().exit()");
    }

    @Override
    public void sendRoleInfo(String jsonParam){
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
