/*
 * Push message receiver: GCMBaseIntentService calls onMessage for each incoming message, and its
 * message extra is handed to CommonUtilities.displayMessage.
 */
package com.caldetro.krungsiam;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/** Receives the app's push messages and shows each on the main screen. */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A message without that extra passes null along.
        CommonUtilities.displayMessage(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }
}
