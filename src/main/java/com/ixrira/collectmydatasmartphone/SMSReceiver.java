/*
 * Shows every incoming SMS as a notification. The bodies of all PDUs in the broadcast are joined
 * into one string, which becomes both the notification text and its expanded big-text form.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.core.app.NotificationManagerCompat;

public class SMSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            //---get the SMS message passed in---
            Bundle bundle = intent.getExtras();
            String str = "";
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            for (int i=0; i<pdus.length; i++){


                byte[] message = (byte[]) pdus[i];
                SmsMessage myMessage = SmsMessage.createFromPdu(message);
                // Appending in PDU order rejoins the parts of a multipart message into a single
                // text.
                str += myMessage.getMessageBody();


            }
            Notification notification = new Notification.Builder(context)
                    .setContentText(str)
                    .setContentTitle("New Message")
                    .setSmallIcon(com.ixrira.collectmydatasmartphone_gui.R.drawable.ic_alert)
                    .setStyle(new Notification.BigTextStyle().bigText(str))
                    .build();

            // Display notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The fixed id 1 means each new message replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1, notification);

        }
}
