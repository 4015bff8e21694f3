/*
 * Checks the manifest's broadcast receivers under Robolectric. An incoming SMS broadcast must
 * raise a notification. The MMS push and MMS-sent broadcasts must first resolve to the expected
 * receivers and then be handled. Effects are read back from the shadow NotificationManager, the
 * shadow ContentResolver's insert and update records, and log tags; the test polls for them
 * because handling completes asynchronously.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import com.ixrira.TestServeur;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** F1, F2: the receivers of the manifest, each given the broadcast the phone sends it. */
@RunWith(RobolectricTestRunner.class)
public class RecepteursTest {
    /**
     * The test application, used both to send broadcasts and to query receivers.
     */
    private final Application app_ = RuntimeEnvironment.getApplication();

    @Test
    public void f1UnSmsRecuSAfficheEnNotification() {
        // The hex text becomes the raw PDU through BigInteger.toByteArray, and is placed in the
        // "pdus" extra, where SMS_RECEIVED broadcasts carry it.
        byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
        app_.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
        // Broadcast delivery runs on the main looper, so it is idled before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's notification is looked up under id 1.
        Notification n = shadowOf((NotificationManager) app_.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("New Message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("How are you?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void f2LesRecepteursMmsTraitentLeursDiffusions() throws Exception {
        File mms = new File(app_.getFilesDir(), "mms.pdu");
        // The sent-receiver is given this file's path, and the last assertion checks that it
        // deletes the file.
        mms.createNewFile();
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message").putExtra("data", notificationMms());
        Intent envoye = new Intent("com.klinker.android.messaging.MMS_SENT").putExtra("content_uri", "content://mms/7").putExtra("file_path", mms.getPath());
        // Resolution is checked before delivery: the push goes to MMSReceiver alone, and the sent
        // action to two receivers, compared sorted by name.
        assertEquals(List.of(MMSReceiver.class.getName()), recepteurs(push));
        assertEquals(List.of(MMSReceivedReceiver.class.getName(), MMSSentReceiver.class.getName()), recepteurs(envoye));
        // Robolectric registers manifest receivers by their actions alone: this one is given its full filter.
        ResolveInfo mmsReceiver = app_.getPackageManager().queryBroadcastReceivers(push, PackageManager.GET_RESOLVED_FILTER).get(0);
        // The receiver class is instantiated reflectively and registered with the resolved filter,
        // which includes the MIME type.
        app_.registerReceiver((BroadcastReceiver) Class.forName(mmsReceiver.activityInfo.name).getConstructor().newInstance(), mmsReceiver.filter);
        app_.sendBroadcast(push);
        app_.sendBroadcast(envoye);
        ShadowContentResolver contenu = shadowOf(app_.getContentResolver());
        // Polls until both log tags have entries and an insert into the inbox uri has been
        // recorded.
        TestServeur.attendre(() -> !ShadowLog.getLogsForTag("MMSSent").isEmpty() && !ShadowLog.getLogsForTag("MMSReceived").isEmpty()
            && contenu.getInsertStatements().stream().anyMatch(i -> i.getUri().toString().equals("content://mms/inbox")));
        ShadowContentResolver.InsertStatement recu = contenu.getInsertStatements().get(0);
        // The downloaded message's content location comes from the notification built by
        // notificationMms.
        assertEquals("http://mmsc/1", recu.getContentValues().getAsString("ct_l"));
        assertEquals("content://mms/7", contenu.getUpdateStatements().get(0).getUri().toString());
        // The sent message's row is updated to msg_box 2.
        assertEquals(Integer.valueOf(2), contenu.getUpdateStatements().get(0).getContentValues().getAsInteger("msg_box"));
        assertFalse(mms.exists());
    }

    private List<String> recepteurs(Intent intent) {
        // Sorted by name, so the assertions do not depend on resolution order.
        return app_.getPackageManager().queryBroadcastReceivers(intent, 0).stream().map((ResolveInfo r) -> r.activityInfo.name).sorted().collect(Collectors.toList());
    }

    /** An m-notification-ind (WAP-209 MMS encapsulation): an MMS waits at http://mmsc/1. */
    private static byte[] notificationMms() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92});
        byte[] de = "+33612345678/TYPE=PLMN".getBytes(StandardCharsets.US_ASCII);
        // The length byte counts the address bytes plus the one byte written before them and the
        // zero written after them.
        b.writeBytes(new byte[] {(byte) 0x89, (byte) (de.length + 2), (byte) 0x80});
        b.writeBytes(de);
        b.writeBytes(new byte[] {0, (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 2, 0x10, 0, (byte) 0x88, 5, (byte) 0x81, 3, 1, 0x51, (byte) 0x80, (byte) 0x83});
        b.writeBytes("http://mmsc/1".getBytes(StandardCharsets.US_ASCII));
        // The content-location string ends with a zero byte.
        b.write(0);
        return b.toByteArray();
    }
}
