// Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar, Google's push
// service, which cannot be reached here). register stores a new random id at once instead of asking
// Google; all state is kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Empty here, unlike the real library, which throws in checkDevice when the device cannot use
     * GCM and in checkManifest when the manifest lacks required entries.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        getPrefs(context).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
    }

    public static void unregister(Context context) {
        getPrefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
