/*
 * Wraps one private SharedPreferences file named super_sdk and gives each stored key its own
 * getter or setter. Every read goes through get(), so it defaults to an empty string, and every
 * write is applied asynchronously with apply(). clear() drops only the login keys. The uuid is
 * created the first time it is read, and the account is stored Base64-encoded.
 */
package com.fenranix.auth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The SDK's stored state: the login (type, session, account and the ids of each login kind), the
 * guest uuid, the game account and server id of the role, and the purchase awaiting verification.
 */
public class SharedPreferencesUtils {

    /**
     * BridgeTest opens this same file by name to seed a stored login, so a rename must change the
     * test as well.
     */
    private static final String PREFS_NAME = "super_sdk";

    /**
     * These key strings are the storage format on the device; renaming one loses whatever was
     * stored under the old name.
     */
    private static final String LOGIN_TYPE = "login_type";
    private static final String SESSION = "session";
    private static final String GAME_ACCOUNT = "game_account";
    private static final String PASSWORD = "password";
    private static final String GOOGLE_ID = "google_id";
    private static final String FACEBOOK_ID = "facebook_id";
    private static final String LINE_ID = "line_id";
    private static final String MID = "mid";
    private static final String PHONE = "phone";
    private static final String COUNTRY_CODE = "country_code";
    private static final String UUID_KEY = "uuid";
    private static final String ACCOUNT = "account";
    private static final String SID = "sid";
    private static final String PURCHASE_IAB_MODEL = "purchase_iab_model";

    /** What clear() removes: the stored login. The guest uuid, role and purchase stay. */
    private static final String[] LOGIN_KEYS = {LOGIN_TYPE, SESSION, GAME_ACCOUNT, PASSWORD, GOOGLE_ID,
            FACEBOOK_ID, LINE_ID, MID, PHONE, COUNTRY_CODE};

    private SharedPreferences mPreferences;

    public SharedPreferencesUtils(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty string, never null, so callers test with isEmpty rather than
     * against null.
     */
    private String get(String key) {
        return mPreferences.getString(key, "");
    }

    private void set(String key, String value) {
        // apply() writes to disk in the background, but the in-memory value is visible to the next
        // read at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public void clear() {
        // One editor collects all the removals, so they take effect together in a single apply.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : LOGIN_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public String getLoginType() {
        return get(LOGIN_TYPE);
    }

    public void setLoginType(String loginType) {
        set(LOGIN_TYPE, loginType);
    }

    public void setSession(String session) {
        set(SESSION, session);
    }

    public String getGameAccount() {
        return get(GAME_ACCOUNT);
    }

    public void setGameAccount(String gameAccount) {
        set(GAME_ACCOUNT, gameAccount);
    }

    public String getPassword() {
        return get(PASSWORD);
    }

    public void setPassword(String password) {
        set(PASSWORD, password);
    }

    public String getGoogleId() {
        return get(GOOGLE_ID);
    }

    public String getFacebookId() {
        return get(FACEBOOK_ID);
    }

    public String getLineId() {
        return get(LINE_ID);
    }

    public String getMid() {
        return get(MID);
    }

    public String getPhone() {
        return get(PHONE);
    }

    public String getCountryCode() {
        return get(COUNTRY_CODE);
    }

    /**
     * The guest's device uuid, made the first time it is asked for and kept from then on.
     */
    public String getUuid() {
        String uuid = get(UUID_KEY);
        // An empty value means the uuid was never stored. clear() does not remove this key, so a
        // guest keeps the same uuid across logouts.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            set(UUID_KEY, uuid);
        }
        return uuid;
    }

    /**
     * The role's account is kept Base64-encoded; getDecryptAccount reads it back.
     */
    public void setAccount(String account) {
        set(ACCOUNT, Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public String getDecryptAccount() {
        // Reverses setAccount using the same NO_WRAP flag.
        return new String(Base64.decode(get(ACCOUNT), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public String getSid() {
        return get(SID);
    }

    public void setSid(String sid) {
        set(SID, sid);
    }

    /**
     * The stored purchase JSON survives clear(), because PURCHASE_IAB_MODEL is not in LOGIN_KEYS.
     */
    public String getPurchaseIabModel() {
        return get(PURCHASE_IAB_MODEL);
    }

    public void setPurchaseIabModel(String json) {
        set(PURCHASE_IAB_MODEL, json);
    }
}
