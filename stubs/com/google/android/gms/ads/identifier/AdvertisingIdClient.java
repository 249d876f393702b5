/* Stand-in for Google Play services ads identifier
   (com.google.android.gms.ads.identifier.AdvertisingIdClient): the id is a random UUID
   made once per process, and ad tracking is not limited. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(DEVICE_AD_ID, false);
    }
}
