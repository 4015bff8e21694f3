/*
 * Robolectric tests checking that a value entered in "Niveau cuve (%)" of instance 500 reaches the
 * server, is announced on the AMQP topic exchange under routing key "500", and sets the
 * connectivity icon in the action bar. Before each test, TestServeur starts a new process and the
 * test opens its own TLS connection to the broker on Configuration.RABBITMQ_PORT; after each test,
 * the process is reset again and that connection is aborted. The test's connection is used to
 * listen for notifications or to publish them. The no-broker test stops the broker application
 * through build/rabbitmq.sh and restarts it in a finally block, so later tests find it running.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.AMQPUtils;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.SaisieRef;
import com.ixrira.noyau.TransferTimerTask;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** C3, D1-D4: the permanent activity "Registre cuve" (instance 500) over the broker of build/rabbitmq.sh. */
@RunWith(RobolectricTestRunner.class)
public class AmqpTest {
    /**
     * Server-side query for the newest value of element 1 in instance 500. Sorting by numero
     * descending and keeping one row means each test sees its own entry rather than one left by an
     * earlier test.
     */
    private static final String DERNIERE = "select valeur from saisies where instance = 500 and id_element = 1 order by numero desc limit 1";
    /**
     * Owned by the test: opened in demarrer, aborted in arreter, and used only to listen on or
     * publish to the exchange.
     */
    private Connection broker_;

    @Before
    public void demarrer() throws Exception {
        TestServeur.nouveauProcessus();
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("localhost");
        f.setPort(Configuration.RABBITMQ_PORT);
        // The connection uses TLS, so the factory must enable it before newConnection is called.
        f.useSslProtocol();
        broker_ = f.newConnection();
    }

    @After
    public void arreter() throws Exception {
        TestServeur.nouveauProcessus();
        // The null check covers a failure in demarrer before newConnection returned; abort, unlike
        // close, does not report errors on a connection that is already broken.
        if (broker_ != null) broker_.abort();
    }

    @Test
    public void c3d1d2UneSaisieTransfereeEstNotifieeEtLIconeDitSynchronise() throws Exception {
        Channel canal = broker_.createChannel();
        // Declaring the topic exchange before binding lets the bind succeed even if no device has
        // declared the exchange yet.
        canal.exchangeDeclare(AMQPUtils.EXCHANGE, BuiltinExchangeType.TOPIC);
        // The no-argument queueDeclare makes a server-named, exclusive, auto-deleted queue, so it
        // disappears with the connection.
        String queue = canal.queueDeclare().getQueue();
        // The binding key is the instance number, so only notifications about activity 500 reach
        // this queue.
        canal.queueBind(queue, AMQPUtils.EXCHANGE, "500");
        PhoneActivity b = niveauCuve();
        saisir(b, "77");
        // Waits for the value to reach the server first, because the notification is only expected
        // after a successful transfer.
        TestServeur.attendre(() -> "77".equals(TestServeur.valeur(DERNIERE)));
        AtomicReference<GetResponse> message = new AtomicReference<>();
        // basicGet returns null while the queue is empty, so each poll retries; updateAndGet keeps
        // the first message found instead of consuming another one.
        TestServeur.attendre(() -> message.updateAndGet(m -> m != null ? m : get(canal, queue)) != null);
        // The message body is the sending device's uuid, so the text must equal this process's
        // Globale uuid.
        assertEquals(Globale.instance().uuid(), new String(message.get().getBody(), StandardCharsets.UTF_8));
        TestServeur.attendre(() -> icone(b) == R.drawable.ic_sync_ok);
    }

    @Test
    public void c3SansBrokerLaSaisiePartEtLIconeDitNonSynchronise() throws Exception {
        PhoneActivity b = niveauCuve();
        // The broker is stopped only after the screen is open, so the screen starts with a working
        // broker; broker() asserts that the script exits with 0.
        broker("stop_app");
        try {
            ShadowLog.clear();
            saisir(b, "81");
            // Both conditions are required: the value reaches the server over the normal transfer,
            // while the publish fails and logs under tag "AMQP" a message containing "RabbitMQ".
            TestServeur.attendre(() -> "81".equals(TestServeur.valeur(DERNIERE))
                && ShadowLog.getLogsForTag("AMQP").stream().anyMatch(l -> l.msg.contains("RabbitMQ")));
            // The icon change is posted to the main looper, so the looper is drained before the
            // drawable is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.ic_sync_ko, icone(b));
        } finally {
            // Restarts the broker even when an assertion fails, because the other tests in this
            // class need it.
            broker("start_app");
        }
    }

    @Test
    public void d3d4UneSaisieDUnAutreAppareilArriveALEcran() throws Exception {
        PhoneActivity b = niveauCuve();
        File dossierA = new File(b.getFilesDir(), "appareilA");
        dossierA.mkdirs();
        // A copy of the permanent base 500_4 in its own folder acts as a second device's data,
        // separate from B's base.
        File baseA = new File(dossierA, "500_4");
        Files.copy(new File(Configuration.basesActivitesPermanentes(b), "500_4").toPath(), baseA.toPath());
        SaisieRef saisieA = new SaisieRef(ActiviteMemoriseeRef.newInstance(baseA.getPath()));
        saisieA.load(1, SaisieRef.TYPE_ELEMENT);
        saisieA.setValeur("63");
        saisieA.saveWithTokenAndTime(false);
        // run() is called directly, so the transfer of the appareilA folder finishes on this
        // thread before the server value is checked.
        new TransferTimerTask(dossierA.getPath(), Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL).run();
        assertEquals("63", TestServeur.valeur(DERNIERE));
        // A shares this process's Globale.uuid(), which B ignores as its own: A's notification goes out here under
        // A's id, once a second until B, whose receiver binds on its own thread, has pulled.
        Channel canal = broker_.createChannel();
        // A one-element array lets the lambda count its polls.
        int[] tours = {0};
        // Publishes on the first poll and then on every 50th poll. Short-circuit evaluation skips
        // publishing on the other polls, and publier returns true so the screen check still runs.
        TestServeur.attendre(() -> (tours[0]++ % 50 != 0 || publier(canal, "appareil-A"))
            && "63".equals(((EditText) b.findViewById(R.id.valeurSaisieEditText)).getText().toString()));
        // B must also have written the received value into its own local base 500_4.
        assertEquals("63", TestServeur.locale(Configuration.basesActivitesPermanentes(b) + "/500_4", "select valeur from saisies where id_element = 1"));
        assertEquals(R.drawable.ic_sync_ok, icone(b));
    }

    /** alice opens "Registre cuve", taps "Cuve C1" then "Niveau cuve (%)". */
    private static PhoneActivity niveauCuve() {
        PhoneActivity b = TestServeur.activite("Registre cuve");
        TestServeur.taper(b, "Cuve C1");
        TestServeur.taper(b, "Niveau cuve (%)");
        return b;
    }

    /**
     * Clicking the right arrow validates the entry; idling the main looper runs the work that the
     * click posted.
     */
    static void saisir(PhoneActivity a, String valeur) {
        ((EditText) a.findViewById(R.id.valeurSaisieEditText)).setText(valeur);
        a.findViewById(R.id.h_fleche_droite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icone(PhoneActivity a) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(R.id.actionBarConnectivite)).getDrawable()).getCreatedFromResId();
    }

    private static boolean publier(Channel canal, String uuid) {
        try {
            canal.basicPublish(AMQPUtils.EXCHANGE, "500", null, uuid.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static GetResponse get(Channel canal, String queue) {
        try {
            // autoAck is true, so a message that is read is removed from the queue; null means the
            // queue is empty.
            return canal.basicGet(queue, true);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void broker(String commande) throws Exception {
        // inheritIO sends the script's output to the test log; waitFor blocks until the ctl
        // command ends.
        assertEquals(0, new ProcessBuilder("build/rabbitmq.sh", "ctl", commande).inheritIO().start().waitFor());
    }
}
