package com.fenranix.auth.utils;

import android.content.Context;
import android.content.res.Resources;

public class LocaleManager {

    /**
     * The resources the SDK's texts come from, in the context's current locale.
     */
    public static Resources getLocalizedResources(Context context) {
        return context.getResources();
    }
}
