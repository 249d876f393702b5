/*
 * Hosts the SDK's login UI and sends every result to the callback the game passed to start. start
 * keeps that callback in a static field before launching the screen; getCallback wraps it, and
 * both fragments and the guest button report through that wrapper. In guest-binding mode onCreate
 * hides the pager, announcements and guest button and adds only the register form bound to the
 * stored uuid. Otherwise it sets up the login/register pager, loads the announcement images and
 * wires guest login.
 */
package com.fenranix.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenranix.auth.adapter.AnnouncementListAdapter;
import com.fenranix.auth.adapter.WecanLogInPagerAdapter;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.api.manager.AutoLoginApiManager;
import com.fenranix.auth.api.response.AnnouncementResponse;
import com.fenranix.auth.fragment.AccountRegisterFragment;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.MapCommponent;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import java.util.Map;

/**
 * The login screen: account login and register tabs, the announcements and guest login. For a
 * guest binding it shows the register form alone, bound to the guest's uuid.
 */
public class LoginActivity extends FragmentActivity {

    /**
     * Intent extra key; when it is absent getBooleanExtra yields false, so a plain start shows the
     * full login screen.
     */
    private static final String EXTRA_GUEST_BINDING = "guest_binding";

    /**
     * Static so the callback reaches the new activity instance; each start call overwrites it, so
     * only the latest caller is answered.
     */
    private static SuperSDKCallback sCallback;

    public static void start(Activity activity, boolean guestBinding, SuperSDKCallback callback) {
        // Stored before startActivity so it is in place by the time any listener in onCreate can
        // fire.
        sCallback = callback;
        activity.startActivity(new Intent(activity, LoginActivity.class).putExtra(EXTRA_GUEST_BINDING, guestBinding));
    }

    /**
     * The caller's callback: a success closes the screen, a failure leaves it for another try.
     */
    public SuperSDKCallback getCallback() {
        return new SuperSDKCallback() {
            @Override
            public void onSuccess(Info ret) {
                finish();
                sCallback.onSuccess(ret);
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                sCallback.onFail(errorInfo);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getIntent().getBooleanExtra(EXTRA_GUEST_BINDING, false)) {
            findViewById(R.id.login_pager).setVisibility(View.GONE);
            findViewById(R.id.rv_announcement).setVisibility(View.GONE);
            findViewById(R.id.btn_guest_login).setVisibility(View.GONE);
            // Adds the form only on a fresh create; after a recreation the fragment manager
            // restores the fragment it already holds, and adding again would stack a second form.
            if (savedInstanceState == null) {
                // The uuid is read from preferences at this point and travels in the fragment's
                // arguments, so the register request carries it and reports "GuestBinding".
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.binding_container, AccountRegisterFragment.forGuest(new SharedPreferencesUtils(this).getUuid()))
                        .commit();
            }
            // Returns early because the pager, announcement list and guest button it would set up
            // are hidden in this mode.
            return;
        }

        ViewPager pager = findViewById(R.id.login_pager);
        pager.setAdapter(new WecanLogInPagerAdapter(this, getSupportFragmentManager()));

        RecyclerView announcements = findViewById(R.id.rv_announcement);
        announcements.setLayoutManager(new LinearLayoutManager(this));
        final AnnouncementListAdapter adapter = new AnnouncementListAdapter(this);
        announcements.setAdapter(adapter);
        // Called after setAdapter so images that arrive go into the adapter already attached to
        // the list.
        loadAnnouncements(adapter);

        // Reports through getCallback, so a guest login success closes the screen like any other
        // login here.
        findViewById(R.id.btn_guest_login).setOnClickListener(v -> new AutoLoginApiManager(this).guestLogin(this, getCallback()));
    }

    private void loadAnnouncements(final AnnouncementListAdapter adapter) {
        MapCommponent mapCommponent = new MapCommponent();
        mapCommponent.setGameId(SuperSDKManager.gameID);
        Map<String, String> params = mapCommponent.getMap();
        // verify is computed before it is put, so it covers the fields set above but not itself.
        params.put("verify", EncryptionUtils.md5VerifyCode2(params));
        new ApiComponent(this, SuperSDKManager.mLogger).announcementApi(params, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                // One setAnnouncementUrl call per image URL, in the server's order; an empty list
                // adds nothing.
                for (String url : ((AnnouncementResponse) data).getImageList()) {
                    adapter.setAnnouncementUrl(url);
                }
            }

            @Override
            public void onFail(String errorCode, String error) {
                // A failure is only logged at level 0, shown when logging is enabled; the screen
                // stays usable without announcements.
                SuperSDKManager.mLogger.showLog(0, "announcement fail: " + errorCode + " " + error);
            }
        });
    }
}
