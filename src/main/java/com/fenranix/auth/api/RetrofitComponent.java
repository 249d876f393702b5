package com.fenranix.auth.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenranix.auth.BuildConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instance for the SDK server. Its base URL is the setting fenranix.sdk.baseUrl
 * (a system property), BuildConfig.BASE_URL when it is not set; callbacks run on the main looper.
 */
public class RetrofitComponent {

    public static final String BASE_URL_SETTING = "fenranix.sdk.baseUrl";

    private static Retrofit retrofit;

    public static synchronized Retrofit getInstance(Context context) {
        String baseUrl = System.getProperty(BASE_URL_SETTING, BuildConfig.BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}
