package com.ixrira;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.ixrira.collectmydatasmartphone.LoginActivity;
import com.ixrira.collectmydatasmartphone_gui.R;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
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
}
