// Stand-in for the GCM client library's base push service (com.google.android.gcm.GCMBaseIntentService;
// Google's push service cannot be reached here): an IntentService that hands each received push
// (action com.google.android.c2dm.intent.RECEIVE) to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Only pushes reach a callback here; the real library also calls onRegistered,
        // onUnregistered and onError.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(getApplicationContext(), intent);
        }
    }

    /** A push message arrived; its data is in the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);
}
