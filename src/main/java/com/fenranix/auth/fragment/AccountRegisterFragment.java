/*
 * Register form of LoginActivity, on its pager tab or alone in guest-binding mode via forGuest. A
 * click builds a signed regBind request from the typed account and password, the device id and,
 * when the fragment holds a uuid, that uuid. On success it saves account, password and session to
 * preferences and answers through the activity's callback with type "Wecan" or "GuestBinding". On
 * failure it forwards the server's code and message.
 */
package com.fenranix.auth.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenranix.auth.LoginActivity;
import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.MapCommponent;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.fenranix.auth.utils.WecanUtil;

/**
 * Registers an account and logs in with it ("Wecan"); given a guest uuid, binds that guest to
 * the new account instead ("GuestBinding").
 */
public class AccountRegisterFragment extends Fragment {

    /**
     * Arguments key; only forGuest sets it.
     */
    private static final String ARG_UUID = "uuid";

    /**
     * Carries the uuid in arguments so it survives the fragment being recreated.
     */
    public static AccountRegisterFragment forGuest(String uuid) {
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        AccountRegisterFragment fragment = new AccountRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        final EditText account = view.findViewById(R.id.et_account);
        final EditText password = view.findViewById(R.id.et_password);
        Button register = view.findViewById(R.id.btn_submit);
        register.setText(R.string.register_btn);
        // Reads the fields at click time, so whatever was typed last is sent.
        register.setOnClickListener(v -> register(account.getText().toString(), password.getText().toString()));
        return view;
    }

    private void register(final String account, final String password) {
        final LoginActivity activity = (LoginActivity) getActivity();
        // A fragment created without arguments, as on the pager, gets null and does a plain
        // registration.
        final String uuid = getArguments() == null ? null : getArguments().getString(ARG_UUID);
        final SuperSDKCallback callback = activity.getCallback();

        MapCommponent mapCommponent = new MapCommponent();
        mapCommponent.setGameId(SuperSDKManager.gameID);
        mapCommponent.setAccount(account);
        mapCommponent.setPassword(password);
        // The uuid field is added only for a binding; a plain registration omits it.
        if (uuid != null) {
            mapCommponent.setUuid(uuid);
        }
        // Sends googleAAID as it stands, which keeps its previous value if initialize's lookup has
        // not finished.
        mapCommponent.setDeviceId(WecanUtil.googleAAID);
        // Computed after all fields are set, so verify covers all of them but not itself.
        mapCommponent.setVerify(EncryptionUtils.md5VerifyCode2(mapCommponent.getMap()));

        new ApiComponent(activity, SuperSDKManager.mLogger).regBindApi(mapCommponent.getMap(), new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                LoginResponse response = (LoginResponse) data;
                SharedPreferencesUtils preferences = new SharedPreferencesUtils(activity);
                // Unlike the login tab, credentials are stored only after the server accepts them.
                preferences.setGameAccount(account);
                preferences.setPassword(password);
                preferences.setSession(response.getResponseSession());
                // Example: opened by forGuest("abc") the type is "GuestBinding"; on the pager uuid
                // is null and it is "Wecan".
                String type = uuid == null ? "Wecan" : "GuestBinding";
                callback.onSuccess(new Info(type, response.getResponseSession(), response.getInfoData().getMemberAccount()));
            }

            @Override
            public void onFail(String errorCode, String error) {
                callback.onFail(new ErrorInfo(errorCode, error, activity));
            }
        });
    }
}
