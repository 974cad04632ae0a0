// Stand-in for Google Play services' advertising id: a random id made once per install and kept in SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String TAG = "AdvertisingIdClient";
    private static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "advertising_id";

    /**
     * The id of this install: the stored one, or a new random UUID stored for next time.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (context == null) {
            throw new IOException("no context to read the advertising id from");
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_ID, id).commit()) {
                    throw new IOException("could not store the advertising id");
                }
                Log.i(TAG, "new advertising id " + id);
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
