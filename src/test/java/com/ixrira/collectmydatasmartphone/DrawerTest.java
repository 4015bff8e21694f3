/*
 * Robolectric tests of the actions reached from MainActivity's navigation drawer and options menu:
 * password change, video tutorial, logout, turning the background transfer off and on, deleting an
 * activity, SMS availability and settings. Login, dialog, list and entry helpers come from
 * AccueilTest, and server-side state is read through TestServeur. menu, filDeLEau and
 * prefFilDeLEau are package-visible helpers; EcransTest reuses filDeLEau. Each test starts in a
 * new TestServeur process, and afterwards an empty block is passed to TestServeur.horsLigne.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.AccueilTest.accueil;
import static com.ixrira.collectmydatasmartphone.AccueilTest.dialogue;
import static com.ixrira.collectmydatasmartphone.AccueilTest.ecranSuivant;
import static com.ixrira.collectmydatasmartphone.AccueilTest.lignes;
import static com.ixrira.collectmydatasmartphone.AccueilTest.message;
import static com.ixrira.collectmydatasmartphone.AccueilTest.saisir;
import static com.ixrira.collectmydatasmartphone.AccueilTest.serveur;
import static com.ixrira.collectmydatasmartphone.AccueilTest.toucher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.Utilisateur;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A and C jobs reached from the drawer and the options menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Fires the drawer item through its Menu as a tap would, with flags 0. Idling the main looper
     * afterwards lets the handler's posted work finish before the test checks anything.
     */
    static void menu(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Switch filDeLEau(MainActivity a) {
        // The transfer switch is the action view of the nav_mode_transfert item, not the item's
        // own checked state, so it is found inside that view.
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_mode_transfert).getActionView().findViewById(R.id.filedeleau);
    }

    static boolean prefFilDeLEau(MainActivity a) {
        // Defaults to true when the key is absent, so a fresh install counts as transfer on.
        return PreferenceManager.getDefaultSharedPreferences(a).getBoolean("transfert_fil_eau", true);
    }

    @Before
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    @After
    public void serveurNeuf() {
        TestServeur.horsLigne(() -> { });
    }

    @Test
    public void a6_changerLeMotDePasse() {
        MainActivity a = accueil("bob", "bob2024").get();
        // Records the local salt before the change, to prove afterwards that a new salt was
        // stored.
        String selAvant = Utilisateur.findWithToken(a, Globale.instance().jeton()).sel();
        menu(a, R.id.nav_changer_password);
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("changePasswordDialog")).getDialog();
        assertEquals("Modification du mot de passe", shadowOf(d).getTitle());
        EditText p1 = d.findViewById(R.id.password1), p2 = d.findViewById(R.id.password2);
        TextView etat = d.findViewById(R.id.same_password);
        Button modifier = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button stays disabled until both fields hold the same non-empty text.
        assertFalse(modifier.isEnabled());
        p1.setText("Neige2025");
        // The status label is recomputed on each text change: different values report a mismatch,
        // and an empty first field reports "vide" before any comparison.
        assertEquals("Les mots de passe sont différents", etat.getText().toString());
        p1.setText("");
        assertEquals("Le mot de passe est vide", etat.getText().toString());
        assertFalse(modifier.isEnabled());
        p1.setText("Neige2025");
        p2.setText("Neige2025");
        assertEquals("Les mots de passe sont identiques", etat.getText().toString());
        modifier.performClick();
        // The server reply arrives asynchronously, so the test waits for the success dialog.
        TestServeur.attendre(() -> message(dialogue()).startsWith("Succès"));
        assertEquals("Succès : Le mot de passe a été modifié.", message(dialogue()));
        assertEquals(Chaine.md5Hash("neige2025"), serveur("select mdp_hache from utilisateurs where login = 'bob'"));
        Utilisateur bob = new Utilisateur(a, "bob");
        bob.load();
        assertFalse(bob.sel().equals(selAvant));
        assertTrue(bob.matchPassword("neige2025"));
        // Logging in with the old password yields no home-screen intent.
        assertNull(TestServeur.accueil(TestServeur.connexion("bob", "bob2024")));
        assertNotNull(TestServeur.accueil(TestServeur.connexion("bob", "Neige2025")));
    }

    @Test
    public void c5a7_tutorielPuisDeconnexion() {
        MainActivity a = accueil("alice", "alice2024").get();
        menu(a, R.id.tuto_video);
        // The tutorial item must not open a screen of the app; it starts an ACTION_VIEW intent for
        // an mp4 video.
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertEquals(Uri.parse("https://www.fieldapp.example/tuto/application_smartphone.mp4"), video.getData());
        menu(a, R.id.nav_deconnexion);
        // Logout finishes MainActivity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void c1b11_filDeLEauPuisSupprimer() throws Exception {
        MainActivity a = accueil("alice", "alice2024").get();
        // C1: the drawer item turns the transfer off
        assertTrue(filDeLEau(a).isChecked());
        menu(a, R.id.nav_mode_transfert);
        assertFalse(filDeLEau(a).isChecked());
        assertFalse(prefFilDeLEau(a));
        // One tap on the item updates the switch, the stored preference and the Globale flag.
        assertFalse(Globale.isTranfertFilEau());

        toucher(a, "Ronde de sécurité", "Démarrer l'activité");
        ecranSuivant(a);
        // Each started activity becomes Globale's current one, so the reference is captured right
        // after each start.
        ActiviteMemoriseeRef ronde = Globale.instance().currentActiviteMemorisee();
        toucher(a, "Tournée standard", "Démarrer l'activité");
        ecranSuivant(a);
        ActiviteMemoriseeRef tournee = Globale.instance().currentActiviteMemorisee();
        saisir(tournee, 5, "RAS");
        // With the transfer off, nothing may reach the server; the two-second pause gives a
        // wrongly running transfer time to show up.
        Thread.sleep(2000);
        assertNull(serveur("select valeur from saisies where instance = ?", tournee.instance()));

        // B11: delete after the confirmation; "Non" keeps it
        String ligne = lignes(a).stream().filter(l -> l.startsWith("Ronde")).findFirst().get();
        // toucher returns the options of the row's menu; "Supprimer" is the third option.
        assertEquals("Supprimer", toucher(a, ligne, "Supprimer").get(2));
        assertEquals("Suppression d'une activité : Êtes-vous sûr de vouloir supprimer l'activité Ronde de sécurité ?", message(dialogue()));
        // Answering "Non" must keep the activity's SQLite file.
        dialogue().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(ronde.sqliteFile()).exists());
        toucher(a, ligne, "Supprimer");
        dialogue().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and the list refresh run before the file and rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(ronde.sqliteFile()).exists());
        assertFalse(lignes(a).contains(ligne));
        // The remaining row shows the name followed by the progress percentage.
        assertTrue(lignes(a).contains("Tournée standard " + tournee.avancement() + "%"));

        // C1: the switch itself turns it on again; the saisie goes up
        filDeLEau(a).performClick();
        assertTrue(prefFilDeLEau(a));
        TestServeur.attendre(() -> "RAS".equals(serveur("select valeur from saisies where instance = ?", tournee.instance())));
    }

    @Test
    public void c4_disponibilitesSms() {
        MainActivity a = accueil("alice", "alice2024").get();
        // Seeds four arrays of seven days each. Matins is set for days 0 to 4 and nuits for day 6.
        serveur("insert or replace into dispo_sms (login, dispo) values ('alice', ?)", "{\"matins\":[true,true,true,true,true,false,false],"
            + "\"apres_midi\":[false,false,false,false,false,false,false],\"nuits\":[false,false,false,false,false,false,true],\"jours\":[false,false,false,false,false,false,false]}");
        menu(a, R.id.nav_dispo_sms);
        ActivityController<ProfilActivity> profil = Robolectric.buildActivity(ProfilActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        ProfilActivity p = profil.get();
        // The screen fills its boxes from the server asynchronously, so the test waits for the
        // first box before reading the grid.
        TestServeur.attendre(() -> ((CheckBox) p.findViewById(R.id.p00)).isChecked());
        StringBuilder grille = new StringBuilder();
        // Box p{jour}{creneau} maps creneau 0 to matins, 2 to nuits and 3 to jours. For example,
        // nuits[6] is box p62 at grid position 6*4+2=26, the lone 1 in the last group "0010".
        for (int jour = 0; jour < 7; jour++)
            for (int creneau = 0; creneau < 4; creneau++)
                grille.append(((CheckBox) p.findViewById(DispoSMSFragment.getResId("p" + jour + creneau, R.id.class))).isChecked() ? 1 : 0);
        assertEquals("1000100010001000100000000010", grille.toString());

        ((CheckBox) p.findViewById(R.id.p00)).performClick();
        ((CheckBox) p.findViewById(R.id.p53)).performClick();
        p.findViewById(R.id.dispo_sms_valider).performClick();
        TestServeur.attendre(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Modification enregistrée", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"matins\":[false,true,true,true,true,false,false],\"apres_midi\":[false,false,false,false,false,false,false],"
            + "\"nuits\":[false,false,false,false,false,false,true],\"jours\":[false,false,false,false,false,true,false]}",
            serveur("select dispo from dispo_sms where login = 'alice'"));

        // Inside horsLigne the same save must fail and show the failure toast instead.
        TestServeur.horsLigne(() -> {
            ShadowToast.reset();
            p.findViewById(R.id.dispo_sms_valider).performClick();
            TestServeur.attendre(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Échec de l'enregistrement des disponibilités", ShadowToast.getTextOfLatestToast());
        });

        // the screen is left before the reply: the reply shows nothing, and nothing fails
        List<Runnable> envoi = TestServeur.retenues(() -> p.findViewById(R.id.dispo_sms_valider).performClick());
        // The screen is destroyed before the held-back reply runs; the reply must then show no
        // toast and throw nothing.
        profil.pause().stop().destroy();
        ShadowToast.reset();
        envoi.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void c6_parametres() {
        MainActivity a = accueil("alice", "alice2024").get();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView l = p.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // Settings lists two preferences, and clicking each row flips it once; the transfer
        // preference moves from its default true to false.
        assertEquals(2, l.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        assertFalse(prefFilDeLEau(a));

        // read where the code reads them: the drawer switch, the values in the graphic screen's icons
        MainActivity b = accueil("alice", "alice2024").get();
        assertFalse(filDeLEau(b).isChecked());
        toucher(b, "Tournée standard", "Démarrer l'activité");
        Intent phone = ecranSuivant(b);
        // Element 19 is given a value so that the graphic screen has something to show under the
        // other preference.
        saisir(Globale.instance().currentActiviteMemorisee(), 19, "Propre");
        PhoneActivity ecran = Robolectric.buildActivity(PhoneActivity.class, phone).setup().get();
        ListView arbre = ecran.findViewById(R.id.navigationArborescenceListView);
        // Finds the position of the "Tableau de bord" row so it can be clicked through the
        // adapter.
        int tableau = lignes(arbre).indexOf(lignes(arbre).stream().filter(t -> t.startsWith("Tableau de bord")).findFirst().get());
        arbre.performItemClick(arbre.getAdapter().getView(tableau, null, arbre), tableau, tableau);
        shadowOf(Looper.getMainLooper()).idle();
        // With that preference flipped, an icon shows its value in brackets under its name.
        assertTrue(AccueilTest.textes(ecran.getWindow().getDecorView()).contains("Remarque\n[Propre]"));
    }
}
