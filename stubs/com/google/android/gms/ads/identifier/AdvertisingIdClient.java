/* Stand-in for Google Play services ads identifier
   (com.google.android.gms.ads.identifier.AdvertisingIdClient): the id is a random UUID
   made once per process. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(DEVICE_AD_ID);
    }
}
