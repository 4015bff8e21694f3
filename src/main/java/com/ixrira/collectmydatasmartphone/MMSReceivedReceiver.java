/*
 * Handles MMS status updates as a subclass of the library's sent-message receiver, only writing a
 * fixed log line.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.klinker.android.send_message.MmsSentReceiver;

public class MMSReceivedReceiver extends MmsSentReceiver {
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        Log.i("MMSReceived", "Le destinataire a reçu le MMS");
    }
}
