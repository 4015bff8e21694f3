/*
 * Adds no behaviour: all push handling comes from PushReceiver.
 */
package com.ixrira.collectmydatasmartphone;

import com.android.mms.transaction.PushReceiver;

public class MMSReceiver extends PushReceiver {
}
