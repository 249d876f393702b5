/*
 * Account login tab of LoginActivity. Its button saves the typed account and password to
 * preferences before calling wecanLogin, which takes no credentials as arguments. The result goes
 * through the activity's callback, so a success closes the screen.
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
import com.fenranix.auth.api.manager.AutoLoginApiManager;
import com.fenranix.auth.utils.SharedPreferencesUtils;

/**
 * Account login: keeps the account and password, then logs in with them.
 */
public class AccountLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        final EditText account = view.findViewById(R.id.et_account);
        final EditText password = view.findViewById(R.id.et_password);
        Button login = view.findViewById(R.id.btn_submit);
        login.setText(R.string.login_btn);
        login.setOnClickListener(v -> {
            // The cast requires this fragment to be hosted by LoginActivity; any other host throws
            // ClassCastException.
            LoginActivity activity = (LoginActivity) getActivity();
            SharedPreferencesUtils preferences = new SharedPreferencesUtils(activity);
            // Saved before the login and kept even if it fails.
            preferences.setGameAccount(account.getText().toString());
            preferences.setPassword(password.getText().toString());
            new AutoLoginApiManager(activity).wecanLogin(activity, activity.getCallback());
        });
        return view;
    }
}
