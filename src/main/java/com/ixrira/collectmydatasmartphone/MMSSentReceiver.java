/*
 * Logs a fixed line on each MMS status update, ignoring the intent and result code.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.klinker.android.send_message.MmsSentReceiver;

public class MMSSentReceiver extends MmsSentReceiver {
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        Log.i("MMSSent", "MMS envoyé");
    }
}
