/*
 * Collects the string fields of an SDK request under the field names the server expects, one
 * setter per field, and hands the live map to the caller for signing and sending.
 */
package com.fenranix.auth.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the form fields of a login request; time (Unix seconds) and platform G are always set.
 */
public class MapCommponent {

    /**
     * The HashMap has no defined key order, which is why the signature sorts the keys itself;
     * setting the same field twice keeps only the last value.
     */
    private final Map<String, String> map = new HashMap<>();

    public MapCommponent() {
        // Seconds since the epoch, taken once when the object is built, so an instance reused
        // later still sends its creation time.
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("platform", "G");
    }

    public void setGameId(String gameId) {
        map.put("game_id", gameId);
    }

    public void setAccount(String account) {
        map.put("account", account);
    }

    public void setPassword(String password) {
        map.put("password", password);
    }

    public void setUuid(String uuid) {
        map.put("uuid", uuid);
    }

    public void setDeviceId(String deviceId) {
        map.put("device_id", deviceId);
    }

    public void setGoogleId(String googleId) {
        map.put("google_id", googleId);
    }

    public void setGoogleToken(String googleToken) {
        map.put("google_token", googleToken);
    }

    public void setFbId(String fbId) {
        map.put("fb_id", fbId);
    }

    public void setFbToken(String fbToken) {
        map.put("fb_token", fbToken);
    }

    public void setLineId(String lineId) {
        map.put("line_id", lineId);
    }

    public void setLineToken(String lineToken) {
        map.put("line_token", lineToken);
    }

    public void setMid(String mid) {
        map.put("mid", mid);
    }

    public void setMobile(String mobile) {
        map.put("mobile", mobile);
    }

    /**
     * Stored under the field name country, not country_code.
     */
    public void setCountryCode(String countryCode) {
        map.put("country", countryCode);
    }

    /**
     * Set this last, from md5VerifyCode2 over getMap(): the signature skips verify but covers
     * every other field present at that moment, so a field set afterwards is not covered by it.
     */
    public void setVerify(String verify) {
        map.put("verify", verify);
    }

    /**
     * Returns the backing map itself rather than a copy, so changes made through it reach this
     * builder and the next getMap().
     */
    public Map<String, String> getMap() {
        return map;
    }
}
