package com.ixrira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.ixrira.collectmydatasmartphone.AccueilObject;
import com.ixrira.collectmydatasmartphone.LoginActivity;
import com.ixrira.collectmydatasmartphone.MainActivity;
import com.ixrira.collectmydatasmartphone.PhoneActivity;
import com.ixrira.collectmydatasmartphone.SMS;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Globale;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * stubs/server started once for the test JVM on a free port, with the app pointed at it through
 * the collectmydata.url setting, which Configuration reads once: call it before the app's code.
 */
public final class TestServeur {
    private static StubServer serveur_;

    public static synchronized StubServer get() {
        if (serveur_ == null) {
            serveur_ = StubServer.start(0);
            System.setProperty("collectmydata.url", serveur_.url());
        }
        return serveur_;
    }

    /** Runs the action with the server down, then starts a new one on the same port. */
    public static synchronized void horsLigne(Runnable action) {
        int port = java.net.URI.create(get().url()).getPort();
        serveur_.stop();
        try {
            action.run();
        } finally {
            serveur_ = StubServer.start(port);
        }
    }

    /**
     * The app as a new process finds it: no screen of an earlier test left on the EventBus (they were
     * never destroyed, and would take the events of this test), no SMS singleton registered on the
     * old bus, no transfer timer nor AMQP receiver, no FileProvider root kept from an earlier files folder.
     */
    public static void nouveauProcessus() throws ReflectiveOperationException {
        for (Field f : new Field[]{EventBus.class.getDeclaredField("defaultInstance"), SMS.class.getDeclaredField("instance_")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Globale.instance().stopBackgroundTransfer();
        Globale.instance().stopBackgroundTransferPermanente();
        Globale.instance().stopReceiveNotificationActivitePermanente();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    public static void attendre(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin)
                throw new AssertionError("still waiting after 30 s");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The background tasks that the action starts, held back: each runs when the caller runs it. */
    public static List<Runnable> retenues(Runnable action) {
        List<Runnable> taches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(taches::add);
        try {
            action.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        return taches;
    }

    /** The launcher as a user meets it: login and password typed, Connexion tapped. */
    public static LoginActivity connexion(String login, String password) {
        get();
        return connexion(Robolectric.buildActivity(LoginActivity.class).setup().get(), login, password);
    }

    public static LoginActivity connexion(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
        activity.findViewById(R.id.connexionButton).performClick();
        attendre(() -> activity.findViewById(R.id.connexionButton).isEnabled());
        return activity;
    }

    /** alice logs in, taps the activity named nom on the home screen and "Démarrer": the PhoneActivity it opens. */
    public static PhoneActivity activite(String nom) {
        return activite(Robolectric.buildActivity(MainActivity.class, accueil(connexion("alice", "alice2024"))).setup().get(), nom);
    }

    public static PhoneActivity activite(MainActivity main, String nom) {
        ListView liste = main.findViewById(R.id.listView);
        attendre(() -> position(liste, nom) >= 0);
        int i = position(liste, nom);
        liste.performItemClick(liste.getChildAt(i - liste.getFirstVisiblePosition()), i, i);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        attendre(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PhoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the row named nom in the tree of the activity screen. */
    public static void taper(Activity a, String nom) {
        ListView l = a.findViewById(R.id.navigationArborescenceListView);
        shadowOf(l).populateItems();
        for (int i = 0; i < l.getChildCount(); i++) {
            View ligne = l.getChildAt(i);
            if (nom.equals(((TextView) ligne.findViewById(R.id.txtName)).getText().toString())) {
                l.performItemClick(ligne, l.getFirstVisiblePosition() + i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + nom);
    }

    private static int position(ListView liste, String nom) {
        shadowOf(liste).populateItems();
        for (int i = 0; i < liste.getCount(); i++)
            if (nom.equals(((AccueilObject) liste.getAdapter().getItem(i)).gettName())) return i;
        return -1;
    }

    /** The first column of the first row that sql finds in the server's store, or null. */
    public static String valeur(String sql) {
        try (java.sql.Connection c = get().db(); java.sql.ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same from one of the app's SQLite bases. */
    public static String locale(String base, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(base, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    /** The MainActivity Intent that a successful connexion started, or null. */
    public static Intent accueil(LoginActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
