/*
 * Lets devices working on the same permanent activity instance tell each other of changes through
 * a RabbitMQ topic exchange. The sender opens a connection for each notification, publishes its
 * own device uuid with the instance number as routing key, then closes it. The receiver connects
 * on a background thread and binds a server-named queue to that routing key. For each message from
 * another device, it starts a reload of the latest saisies on the main thread. cancel() can arrive
 * before the listener is connected, so the annule_ flag and the connection fields are shared under
 * the object's lock.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeoutException;

/**
 * Notifications between devices working on the same permanent activity instance: topic exchange
 * "activites_permanentes", routing key = instance, body = Globale.uuid() of the sender.
 */
public class AMQPUtils {
    public static final String EXCHANGE = "activites_permanentes";

    private static Connection connecter() throws IOException, TimeoutException, GeneralSecurityException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(URI.create(Configuration.URL).getHost());
        factory.setPort(Configuration.RABBITMQ_PORT);
        if (Configuration.RABBITMQ_SSL)
            factory.useSslProtocol();
        return factory.newConnection();
    }

    public static class SendNotificationActivitePermanente {
        private long instance_;

        public SendNotificationActivitePermanente(long instance) {
            instance_ = instance;
        }

        /**
         * Blocks on network I/O for a whole connect, publish and close cycle, so it must not run
         * on the main thread. The finally closes the connection, and its channel with it, even
         * when publishing throws.
         */
        public void notifyUpdated() throws IOException, TimeoutException, GeneralSecurityException {
            Connection connexion = connecter();
            try {
                Channel canal = connexion.createChannel();
                // Re-declaring a topic exchange with the same type does nothing, so the sender and
                // the receiver can each declare it, whichever runs first.
                canal.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC);
                // The routing key is the decimal instance, for example 42 gives "42", matching the
                // key the receiver binds with. The message has no properties.
                canal.basicPublish(EXCHANGE, String.valueOf(instance_), null,
                        Globale.instance().uuid().getBytes(StandardCharsets.UTF_8));
            } finally {
                connexion.close();
            }
        }
    }

    /**
     * receive() and cancel() are called on the UI thread; the network work runs on other threads.
     * A message from another device pulls the last saisies of the activity.
     */
    public static class ReceiveNotificationActivitePermanente {
        private Context context_;
        private ActiviteMemoriseeRef activite_;
        private Connection connexion_ = null;
        private Channel canal_ = null;
        private boolean annule_ = false;

        public ReceiveNotificationActivitePermanente(Context context, ActiviteMemoriseeRef activite) {
            context_ = context;
            activite_ = activite;
        }

        /**
         * Returns at once; connecting and subscribing happen on a new thread.
         */
        public void receive() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ecouter();
                }
            }).start();
        }

        /**
         * The flag is set under the lock before closing, so a listener still connecting sees it in
         * its own locked block. The close itself does network I/O, hence the separate thread.
         */
        public void cancel() {
            synchronized (this) {
                annule_ = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fermer();
                }
            }).start();
        }

        /**
         * queueDeclare() with no arguments gives an exclusive, auto-deleted queue with a
         * server-chosen name, so it goes away when this connection closes.
         */
        private void ecouter() {
            try {
                Connection connexion = connecter();
                Channel canal = connexion.createChannel();
                canal.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC);
                String queue = canal.queueDeclare().getQueue();
                canal.queueBind(queue, EXCHANGE, String.valueOf(activite_.instance()));
                // Storing the connection and checking annule_ in one locked block means that
                // either a later fermer() finds the fields to close, or this block sees the flag
                // and closes itself. Either way, no consumer is registered after cancel().
                synchronized (this) {
                    connexion_ = connexion;
                    canal_ = canal;
                    if (annule_) {
                        fermer();
                        return;
                    }
                    // With autoAck true, messages are acknowledged on delivery; the callback runs
                    // on a client library thread, not the main thread.
                    canal.basicConsume(queue, true, new DeliverCallback() {
                        @Override
                        public void handle(String consumerTag, Delivery message) {
                            String uuid = new String(message.getBody(), StandardCharsets.UTF_8);
                            // Skips the device's own notifications, whose body equals its uuid.
                            if (!uuid.equals(Globale.instance().uuid()))
                                mettreAJour();
                        }
                    }, new CancelCallback() {
                        @Override
                        public void handle(String consumerTag) {
                        }
                    });
                }
            } catch (IOException | TimeoutException | GeneralSecurityException e) {
                // Failures are only logged; the listener does not retry, and the fields stay null.
                Log.e("AMQP", "Connexion au serveur RabbitMQ impossible");
            }
        }

        private void mettreAJour() {
            // AsyncTask must be created and executed on the main thread, hence the post to the
            // main looper from the delivery thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new GetLastSaisiesActivitePermanenteAsyncTask(context_, activite_).execute();
                }
            });
        }

        /**
         * Each close has its own try, so a failing channel close still lets the connection close.
         * Nulling the fields turns a second call into a no-op.
         */
        private synchronized void fermer() {
            try {
                if (canal_ != null)
                    canal_.close();
            } catch (Exception e) {
            }
            try {
                if (connexion_ != null)
                    connexion_.close();
            } catch (Exception e) {
            }
            canal_ = null;
            connexion_ = null;
        }
    }
}
