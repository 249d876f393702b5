/*
 * Gson target for login and regBind replies: the session string and, nested under "info", the
 * member account.
 */
package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of login and regBind: the session and the member's info.
 */
public class LoginResponse extends CommonResponse {

    @SerializedName("session")
    private String session;

    @SerializedName("info")
    private InfoData info;

    public String getResponseSession() {
        return session;
    }

    public InfoData getInfoData() {
        return info;
    }

    /**
     * Maps the nested "info" object; only member_account is read, and Gson skips other keys.
     */
    public static class InfoData {

        @SerializedName("member_account")
        private String memberAccount;

        public String getMemberAccount() {
            return memberAccount;
        }
    }
}
