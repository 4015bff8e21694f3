/*
 * Tests the login screen and the home screen under Robolectric, using TestServeur helpers.
 * TestServeur.connexion returns a LoginActivity after credentials are submitted, and
 * TestServeur.accueil returns the Intent it started toward the home screen, or null when login
 * failed. The tests check four things: the home screen lists the server's activities, a wrong
 * password keeps the user on the login screen with a message, a user who logged in once online can
 * log in offline, and the forgotten-password button answers differently for a known and an unknown
 * login.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1-A5: the launcher, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Reads whatever the login message view currently shows; the tests compare it with string
     * resources rather than literal text.
     */
    private static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.loginMessage)).getText().toString();
    }

    @Test
    public void theRightPasswordOpensTheHomeScreenListingTheServersActivities() {
        Intent intent = TestServeur.accueil(TestServeur.connexion("alice", "alice2024"));
        MainActivity accueil = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NavigationView drawer = accueil.findViewById(R.id.nav_view);
        assertEquals("Alice Martin", ((TextView) drawer.getHeaderView(0).findViewById(R.id.prenomNomTextView)).getText().toString());
        ListView liste = accueil.findViewById(R.id.listView);
        // The activity list fills asynchronously after the screen starts, so the test polls until
        // at least 8 rows exist before reading them.
        TestServeur.attendre(() -> liste.getCount() >= 8);
        StringBuilder lignes = new StringBuilder();
        for (int i = 0; i < liste.getCount(); i++)
            lignes.append(((AccueilObject) liste.getAdapter().getItem(i)).gettName()).append('|');
        // Only containment in the '|'-joined names is checked, so extra activities or another
        // order do not fail the test.
        for (String nom : new String[]{"Tournée standard", "Ronde de sécurité", "Consignation ligne 1", "Registre cuve"})
            assertEquals(nom, true, lignes.toString().contains(nom));
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginScreenAndAKnownUserLogsInOffline() {
        LoginActivity login = TestServeur.connexion("bob", "mauvais");
        assertNull(TestServeur.accueil(login));
        assertEquals(login.getString(R.string.login_identifiants_incorrects), message(login));
        // A successful online login comes first, so the user is already known locally when the
        // server is cut off in the block below.
        TestServeur.accueil(TestServeur.connexion("bob", "bob2024"));
        TestServeur.horsLigne(() -> {
            // Offline, a password that differs from the online one only by letter case is still
            // accepted. A wrong password is still refused, and the home intent carries the display
            // name.
            LoginActivity horsLigne = TestServeur.connexion("bob", "BOB2024");
            assertEquals("Bob Durand", TestServeur.accueil(horsLigne).getStringExtra("prenomNomIntent"));
            assertNull(TestServeur.accueil(TestServeur.connexion("bob", "mauvais")));
        });
    }

    @Test
    public void aForgottenPasswordIsAskedForAKnownLoginOnly() {
        LoginActivity login = TestServeur.connexion("alice", "");
        ((EditText) login.findViewById(R.id.loginEdit)).setText("alice");
        login.findViewById(R.id.mdpOublieButton).performClick();
        TestServeur.attendre(() -> message(login).equals(login.getString(R.string.login_mdp_oublie_envoye)));
        ((EditText) login.findViewById(R.id.loginEdit)).setText("personne");
        login.findViewById(R.id.mdpOublieButton).performClick();
        TestServeur.attendre(() -> message(login).equals(login.getString(R.string.login_mdp_oublie_login_inconnu)));
    }
}
