/* Stand-in for the Egret native runtime (org.egret.egretnativeandroid): runs no game;
   keeps the url and the registered interfaces, records messages sent to the page,
   and lets a test play the page's side with callFromPage. */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeStub";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();

    /** Every message sent to the page, in order, as {name, message}; from any thread. */
    public final List<String[]> sent = new CopyOnWriteArrayList<>();

    public boolean exited;

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout rootLayout;
    private String url;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface iface) {
        interfaces.put(name, iface);
    }

    public void callExternalInterface(String name, String message) {
        Log.d(TAG, "to page " + name + ": " + message);
        sent.add(new String[] {name, message});
    }

    public void pause() {
    }

    public void resume() {
    }

    public void exitGame() {
        exited = true;
    }

    /** Plays the page calling the interface registered under name. */
    public void callFromPage(String name, String message) {
        INativePlayer.INativeInterface iface = interfaces.get(name);
        if (iface == null) {
            throw new IllegalStateException("No external interface registered: " + name);
        }
        iface.callback(message);
    }

    public String getUrl() {
        return url;
    }

    public boolean hasInterface(String name) {
        return interfaces.containsKey(name);
    }

    /** The messages sent to the page under name, in order. */
    public List<String> sentToPage(String name) {
        List<String> result = new ArrayList<>();
        for (String[] entry : sent) {
            if (entry[0].equals(name)) {
                result.add(entry[1]);
            }
        }
        return result;
    }
}
