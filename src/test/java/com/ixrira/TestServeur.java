package com.ixrira;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.ixrira.collectmydatasmartphone.AccueilObject;
import com.ixrira.collectmydatasmartphone.LoginActivity;
import com.ixrira.collectmydatasmartphone.MainActivity;
import com.ixrira.collectmydatasmartphone.PhoneActivity;
import com.ixrira.collectmydatasmartphone_gui.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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

    /** The launcher as a user meets it: login and password typed, Connexion tapped. */
    public static LoginActivity connexion(String login, String password) {
        get();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
        activity.findViewById(R.id.connexionButton).performClick();
        attendre(() -> activity.findViewById(R.id.connexionButton).isEnabled());
        return activity;
    }

    /** The MainActivity Intent that a successful connexion started, or null. */
    public static Intent accueil(LoginActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The home screen after a connexion. */
    public static MainActivity accueil(String login, String password) {
        return Robolectric.buildActivity(MainActivity.class, accueil(connexion(login, password))).setup().get();
    }

    /** On the home screen, taps the first item named nom and its first menu entry (start or resume): the PhoneActivity it starts. */
    public static PhoneActivity demarrer(MainActivity accueil, String nom) {
        ListView liste = accueil.findViewById(R.id.listView);
        int[] p = {0};
        attendre(() -> {
            for (p[0] = 0; p[0] < liste.getCount(); p[0]++)
                if (nom.equals(((AccueilObject) liste.getItemAtPosition(p[0])).gettName())) return true;
            return false;
        });
        liste.setSelection(p[0]);
        shadowOf(Looper.getMainLooper()).idle();
        liste.performItemClick(liste.getChildAt(p[0] - liste.getFirstVisiblePosition()), p[0], p[0]);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent[] intent = {null};
        attendre(() -> (intent[0] = shadowOf(accueil).getNextStartedActivity()) != null);
        ActivityController<PhoneActivity> activite = Robolectric.buildActivity(PhoneActivity.class, intent[0]).setup();
        ouvertes_.add(activite);
        return activite.get();
    }

    private static final List<ActivityController<PhoneActivity>> ouvertes_ = new ArrayList<>();

    /**
     * Destroys the activities demarrer opened, so that they leave the event bus before the next test,
     * and empties FileProvider's roots, which it keeps from the first test's files folder.
     */
    public static void fermer() {
        for (ActivityController<PhoneActivity> a : ouvertes_) a.pause().stop().destroy();
        ouvertes_.clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
