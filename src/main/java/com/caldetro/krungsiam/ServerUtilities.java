/*
 * Posts the device's push registration id to the app server as a URL-encoded form body and records
 * server-side registration with GCMRegistrar only on an HTTP 200 reply. It blocks on network I/O,
 * so callers run it off the main thread.
 */
package com.caldetro.krungsiam;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class ServerUtilities {

    /**
     * Sends the GCM registration id to the push app server. True (and the device marked as
     * registered on the server) only when the server answers HTTP 200.
     */
    public static boolean register(final Context context, final String regId) {
        // The endpoint is SERVER_URL followed directly by register, with no separator added here.
        String serverUrl = CommonUtilities.SERVER_URL + "register";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            // Encoding the id keeps characters such as + or & from breaking the form body.
            out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // Any status other than 200, redirects included, falls through to the failure log and
            // false.
            int status = conn.getResponseCode();
            conn.disconnect();
            if (status == HttpURLConnection.HTTP_OK) {
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            }
            Log.e(CommonUtilities.TAG, "Register failed with error code " + status);
        } catch (IOException e) {
            Log.e(CommonUtilities.TAG, "Failed to register on server", e);
        }
        return false;
    }
}
