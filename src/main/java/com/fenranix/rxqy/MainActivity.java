/*
 * Hosts an Egret native player that runs a web game page, plus a game SDK and an update-package
 * helper. onCreate picks the game URL and preload path, creates the player and registers the
 * interfaces the page can call, builds the SDK with that player, then lays a launch image over the
 * game. The SDK's launchComplete is called only once two flags are both true: webComplete, set
 * when the page calls callNativeWebInitComplete, and launchComplete, set when the launch image is
 * taken down. Lifecycle callbacks are forwarded to the SDK and, where the player exists, pause or
 * resume it.
 */
package com.fenranix.rxqy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenranix.rxqy.sdk.BaseSDK;
import com.fenranix.rxqy.sdk.Sdk_Fenranix;
import com.fenranix.rxqy.sdk.Sdk_Test;
import com.fenranix.rxqy.updatePackage.CyUpdatePackage;
import com.fenranix.rxqy.util.CyGameUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    /**
     * Index 0 is checked both in onCreate and by the launch-image runnable; the request uses code
     * 111, and its result goes only to the SDK.
     */
    private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ImageView blackImageBottom;
    private ImageView blackImageTop;
    private ImageView launchImage;
    private final Handler launchHandler = new Handler();
    /**
     * The first permission check runs 3000 ms after the image is shown; each recheck waits 3000 +
     * 1000 = 4000 ms.
     */
    private Integer launchImageShowTime = 3000;
    /**
     * reInitNativeAndroid resets webComplete but leaves launchComplete set, so after a reinit the
     * next page init call alone triggers launchComplete again.
     */
    private Boolean webComplete = false;
    private Boolean launchComplete = false;

    /*=========重要====重要=========重要========重要====*/
    private Boolean isInsideTest = false;
    public String sdkStandAlone = "0";
    /*=========重要====重要=========重要========重要====*/

    private EgretNativeAndroid nativeAndroid;
    private BaseSDK gameSdk;
    private CyUpdatePackage updatePackage;

    private String gameUrl = "https://res.game.example/t1/android/game/index.html";
    private String egretPreloadPath = "/sdcard/chuangyu_qmgc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isInsideTest is never changed, so the release URL, release preload path and Sdk_Fenranix
        // always apply.
        if(!isInsideTest) {
            gameUrl = "https://res.game.example/w1/android/game/index.html";
            egretPreloadPath = "/sdcard/.rxqyz_tw";
        }
        // The slash is added once, after the path is chosen, so preloadPath ends with "/" and
        // initUpdatePackage can append the URL's directory straight to it.
        egretPreloadPath += "/";

        // initNativeAndroid must come before initSdk, which receives the player, and before
        // showLaunchImage, because its setContentView would replace an image added earlier.
        setStickFullScreen(this.getWindow().getDecorView());
        hideBottomUIMenu();
        initNativeAndroid();
        initSdk();
        showLaunchImage();

        // Below API 23 the permission is granted at install, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 111);
        }
    }

    /**
     * gameSdk is assigned only here, and the lifecycle methods use it without a null check, so
     * this must run in onCreate before onStart.
     */
    private void initSdk() {
        if(isInsideTest) {
            gameSdk = new Sdk_Test();
        } else {
            gameSdk = new Sdk_Fenranix();
        }

        gameSdk.initSDK(this, nativeAndroid);
    }

    /**
     * Whichever of webInitComplete and showLaunchComplete runs second sees both flags true and
     * makes the call.
     */
    private void initComplete() {
        if(webComplete && launchComplete) {
            gameSdk.launchComplete("");
        }
    }

    private void showLaunchComplete() {
        // A reinit's setContentView has already taken the image off the screen.
        if(launchImage != null && launchImage.getParent() != null) {
            ((ViewGroup)launchImage.getParent()).removeView(launchImage);
        }

        // launchComplete is set even when no image was attached.
        launchComplete = true;
        initComplete();
    }

    private void showLaunchImage() {
        if(launchImage == null) {
            launchImage = new ImageView(this);
        }
        launchImage.setImageDrawable(getResources().getDrawable(R.drawable.background));
        launchImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView stacks the image on top of the player's root layout set earlier, covering
        // the game full-screen.
        this.addContentView(launchImage, layoutParams);
        // Keep the launch image until storage permission is granted
        Runnable showRun = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED){
                        showLaunchComplete();
                    } else {
                        // Without the grant the runnable reposts itself every 4000 ms, so a denied
                        // permission keeps the image up until onDestroy clears the handler.
                        launchHandler.postDelayed(this, launchImageShowTime+1000);
                    }
                } else {
                    // Below API 23 no runtime grant is needed, so the image comes down at the
                    // first run, 3000 ms after showing.
                    showLaunchComplete();
                }

            }
        };
        launchHandler.postDelayed(showRun, launchImageShowTime);
    }

    /**
     * Tears down any previous player, then builds and configures a new one, registering the page
     * interfaces and the update package before initialize loads the URL. On a failed GL check or a
     * failed initialize it returns early, leaving nativeAndroid set but no content view applied.
     */
    protected void initNativeAndroid() {
        if(this.nativeAndroid!=null) {
            this.nativeAndroid.pause();
            this.nativeAndroid.exitGame();
            this.nativeAndroid = null;
        }

        this.nativeAndroid = new EgretNativeAndroid(this);

        if (!this.nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        this.nativeAndroid.config.showFPS = false;
        this.nativeAndroid.config.fpsLogTime = 30;
        this.nativeAndroid.config.disableNativeRender = true;
        this.nativeAndroid.config.clearCache = false;
        this.nativeAndroid.config.loadingTimeout = 0;

        // Uses the slash-terminated path built in onCreate; initUpdatePackage reads it back from
        // config.
        this.nativeAndroid.config.preloadPath = egretPreloadPath;

        this.setExternalInterfaces();
        this.initUpdatePackage();

        if (!this.nativeAndroid.initialize(gameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // Replacing the whole content view also drops a launch image that is still attached.
        setContentView(this.nativeAndroid.getRootFrameLayout());
    }

    /**
     * Reached from the page via callReInitNativeAndroid. nativeAndroid is null after the teardown
     * here, so initNativeAndroid skips its own teardown; webComplete is cleared so the new page
     * must report init again.
     */
    public void reInitNativeAndroid() {
        if(this.nativeAndroid!=null) {
            this.nativeAndroid.pause();
            this.nativeAndroid.exitGame();
            this.nativeAndroid = null;
        }
        this.webComplete = false;
        initNativeAndroid();

        if(this.gameSdk != null) {
            // The SDK got the old player in initSDK, so it needs the new reference.
            this.gameSdk.setNativeAndroid(this.nativeAndroid);
        }
    }

    /**
     * The helper is created once and reused across reinits; its directory is preloadPath plus the
     * directory CyGameUtil.getFileDirByUrl derives from gameUrl. Nothing is set up when the player
     * is null.
     */
    protected void initUpdatePackage() {
        if(updatePackage == null) {
            updatePackage = new CyUpdatePackage();
        }
        if(this.nativeAndroid != null) {
            this.updatePackage.init(this, this.nativeAndroid, this.nativeAndroid.config.preloadPath+ CyGameUtil.getFileDirByUrl(gameUrl));
        }
    }

    /**
     * Registers six names the page can call; each callback logs and delegates to a method of this
     * activity.
     */
    private void setExternalInterfaces() {
        if(this.nativeAndroid != null) {
            this.nativeAndroid.setExternalInterface("callNativeOpenBrowser", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callNativeOpenBrowser");
                    nativeOpenBrowser(message);
                }
            });
            this.nativeAndroid.setExternalInterface("callNativeAppRestart", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callNativeAppRestart");
                    nativeAppRestart();
                }
            });
            this.nativeAndroid.setExternalInterface("callNativeAppExit", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callNativeAppExit");
                    nativeAppExit();
                }
            });
            this.nativeAndroid.setExternalInterface("callNativeWebInitComplete", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callNativeWebInitComplete");
                    webInitComplete();
                }
            });
            this.nativeAndroid.setExternalInterface("callReInitNativeAndroid", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callReInitNativeAndroid");
                    reInitNativeAndroid();
                }
            });
            this.nativeAndroid.setExternalInterface("callNativeDeviceInfoData", new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message){
                    Log.i("--" + TAG, "callNativeDeviceInfoData");
                    // The reply is sent back through the page's nativeDeviceInfoData interface as
                    // a JSON string built by concatenation, with keys model, brand and imei.
                    nativeAndroid.callExternalInterface("nativeDeviceInfoData", "{\"model\":\""+Build.MODEL+"\",\"brand\":\""+Build.BRAND+"\",\"imei\":\""+getIMEI(MainActivity.this)+"\"}");
                }
            });
        }
    }

    /**
     * The SDK exits first, then the player's game, if a player exists.
     */
    public void exitSdk() {
        gameSdk.exitSdk();
        if(this.nativeAndroid != null) {
            this.nativeAndroid.exitGame();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        gameSdk.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        gameSdk.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.nativeAndroid != null) {
            this.nativeAndroid.pause();
        }
        // The player is paused before the SDK hears of the pause; onResume follows the same order
        // and then reapplies full-screen flags.
        gameSdk.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.nativeAndroid != null) {
            this.nativeAndroid.resume();
        }
        gameSdk.onResume();
        setStickFullScreen(this.getWindow().getDecorView());
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameSdk.onStop();

        // The update helper is cleared each time the activity stops.
        if(this.updatePackage != null) {
            this.updatePackage.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameSdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gameSdk.onNewIntent(intent);
    }

    /**
     * When the SDK handles exit, Back goes to exitGame(true) and the event is consumed. Otherwise
     * the page is sent nativeClickBackKey and false is returned without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (gameSdk.isHandleExit) {
                gameSdk.exitGame(true);
                return true;
            } else {
                nativeAndroid.callExternalInterface("nativeClickBackKey", "");
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        gameSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch-image runnable so it cannot touch the views after destruction.
        launchHandler.removeCallbacksAndMessages(null);
        gameSdk.onDestroy();
    }

    /**
     * Exits the SDK and the game, finishes the activity, then System.exit(0) ends the whole
     * process.
     */
    public void nativeAppExit() {
        exitSdk();
        this.finish();
        System.exit(0);
    }

    /**
     * Destroys the SDK, finishes this activity, and starts the package's launch intent with
     * CLEAR_TOP. Killing the current process last means the relaunched activity comes up in a
     * fresh process.
     */
    public void nativeAppRestart() {
        gameSdk.onDestroy();
        this.finish();
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void webInitComplete() {
        webComplete = true;
        initComplete();
    }

    /**
     * The page's message is used as the URL as is; startActivity throws ActivityNotFoundException
     * if no app handles the view intent.
     */
    public void nativeOpenBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * API 12 to 18 get full-screen and hidden navigation; API 19 and up add IMMERSIVE_STICKY, so
     * bars swiped into view hide again by themselves. Below 12 nothing changes.
     */
    protected void setStickFullScreen(View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * On API 19 and up this sets the flags through the window attributes rather than the decor
     * view, with IMMERSIVE rather than the sticky flag set in setStickFullScreen.
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Tries three sources in order and keeps the first non-empty one: the telephony ID (on API 23
     * and up only with READ_PHONE_STATE granted), the Wi-Fi MAC address, then ANDROID_ID. The
     * result can still be null if all three are empty.
     */
    protected String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        String imei = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and up use getImei; API 23 to 25 fall back to getDeviceId.
                    imei = telephonyManager.getImei();
                }else {
                    imei = telephonyManager.getDeviceId();
                }
            }
        } else {
            imei = telephonyManager.getDeviceId();
        }

        if (TextUtils.isEmpty(imei)) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            imei = wifi.getConnectionInfo().getMacAddress();
        }
        if(TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return imei;
    }
}
