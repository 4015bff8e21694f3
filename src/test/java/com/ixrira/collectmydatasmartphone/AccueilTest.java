/*
 * Robolectric tests of the MainActivity home screen. Each test logs in against the shared stub
 * server through TestServeur, then drives the list, its context menus, the search field, the swipe
 * refresh and the drawer. Helpers read the list as the user sees it, one string of visible texts
 * per row. Results are checked in the server's store over JDBC and in the app's SQLite bases
 * through the app's own reference classes. Waits go through TestServeur.attendre, which idles the
 * main looper until a condition holds, so background results posted there become visible.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteCache;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ActivitePermanenteDownloader;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.SaisieRef;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A1, A8 and the B jobs: the home screen of MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccueilTest {
    /**
     * Section header rows, read by voir exactly as the list shows them, in this order among the
     * activity rows.
     */
    static final String MEMORISEES = "Activités en cours", PERMANENTES = "Activités permanentes", PLANIFIEES = "Activités planifiées",
        NOUVELLES = "Nouvelles activités";

    /**
     * Logs in, then opens MainActivity with the Intent that the login started, so the home screen
     * gets what a real login passes it.
     */
    static ActivityController<MainActivity> accueil(String login, String password) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, TestServeur.accueil(TestServeur.connexion(login, password))).setup();
        // The row 'Tournée standard' is taken as the sign that the server's activity list has been
        // loaded and shown.
        TestServeur.attendre(() -> lignes(c.get()).contains("Tournée standard"));
        return c;
    }

    /** The rows as the user reads them: the visible texts of each row. */
    static List<String> lignes(Activity a) {
        return lignes((ListView) a.findViewById(R.id.listView));
    }

    /**
     * Each row's view is built afresh from the adapter, so rows scrolled out of view are read too,
     * unlike getChildAt, which only reaches visible children.
     */
    static List<String> lignes(ListView l) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            r.add(textes(l.getAdapter().getView(i, null, l)));
        return r;
    }

    /**
     * Depth-first walk. A TextView gives its text, and a group joins its children's texts. A row
     * with a name 'Ancienne ronde' and a progress '0%' reads 'Ancienne ronde 0%'.
     */
    static String textes(View v) {
        // A hidden view returns empty without visiting its children, so text under a hidden group
        // never counts, even when the text view itself is visible.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        // Plain views that are neither TextView nor ViewGroup fail the loop test at once and give
        // an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = textes(((ViewGroup) v).getChildAt(i));
            // Empty parts add no space: children '', 'A', '', 'B' give 'A', then 'A', then 'A B'.
            s += s.isEmpty() || t.isEmpty() ? t : " " + t;
        }
        return s;
    }

    /** Waits until the list shows these rows. */
    static void voir(Activity a, String... attendu) {
        try {
            // Polls until the rows are equal. On timeout the AssertionError from attendre is
            // replaced by assertEquals, so the failure shows the expected and actual rows.
            TestServeur.attendre(() -> lignes(a).equals(Arrays.asList(attendu)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(attendu), lignes(a));
        }
    }

    /** A tap on the row, then the item of its context menu; gives the menu's items. */
    static List<String> toucher(Activity a, String ligne, String choix) {
        ListView l = a.findViewById(R.id.listView);
        int pos = lignes(a).indexOf(ligne);
        // The row is scrolled into view and the looper idled so that layout runs before its child
        // view is looked up.
        l.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position.
        l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = dialogue();
        List<String> items = new ArrayList<>();
        // The item labels are read before the click, so the returned list is the menu as it was
        // shown.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        shadowOf(menu).clickOnItem(items.indexOf(choix));
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    static AlertDialog dialogue() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // Title and message joined by ' : ', the form the tests compare, e.g. 'Succès : L'activité
        // a été transférée.'.
        return shadowOf(d).getTitle() + " : " + shadowOf(d).getMessage();
    }

    /** A swipe down the list: what the layout calls at the end of the gesture (its animation does not run here). */
    static void glisser(Activity a) {
        try {
            // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
            // reflection and onRefresh is called directly.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swiperefresh))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Intent ecranSuivant(Activity a) {
        // peek leaves the Intent queued so the wait can poll it. get then takes it off the queue,
        // so the next call waits for the next started screen.
        TestServeur.attendre(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** What the server stored: the first value of the query (numbers as long). */
    static Object serveur(String sql, Object... valeurs) {
        // Each call opens its own connection to the server's store, and the values bind in order
        // from parameter index 1.
        try (Connection c = TestServeur.get().db(); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < valeurs.length; i++) p.setObject(i + 1, valeurs[i]);
            // execute returns false for an update, so update statements return null and the helper
            // can run both kinds of SQL.
            if (!p.execute()) return null;
            ResultSet r = p.getResultSet();
            Object o = r.next() ? r.getObject(1) : null;
            // Numbers are widened to long so tests can compare with 1L whatever integer type the
            // driver returns.
            return o instanceof Number ? ((Number) o).longValue() : o;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes one element's value into an activity base through the app's own SaisieRef, so later
     * reads through the app classes see it as app data.
     */
    static void saisir(ActiviteMemoriseeRef activite, long element, String valeur) {
        SaisieRef saisie = new SaisieRef(activite);
        saisie.load(element, SaisieRef.TYPE_ELEMENT);
        saisie.setValeur(valeur);
        saisie.saveWithTokenAndTime(false);
    }

    /**
     * Reads back one element's value through SaisieRef, the counterpart of saisir.
     */
    static String valeur(ActiviteMemoriseeRef activite, long element) {
        SaisieRef saisie = new SaisieRef(activite);
        saisie.load(element, SaisieRef.TYPE_ELEMENT);
        return saisie.valeur();
    }

    /** A new server, with its sample data, for the next test. */
    @Before
    public void nouveauProcessus() throws ReflectiveOperationException {
        // Clears the EventBus, SMS singleton, timers and FileProvider roots left by an earlier
        // test in this JVM.
        TestServeur.nouveauProcessus();
    }

    @After
    public void serveurNeuf() {
        // An empty action just stops the server and starts a new one on the same port, so whatever
        // the test wrote to the store is dropped.
        TestServeur.horsLigne(() -> { });
    }

    @Test
    public void a1_uneMiseAJourVideLesCachesEtMigreLesBases() throws Exception {
        // Starting the server sets the URL property, and that has to happen before any app code
        // reads Configuration.
        TestServeur.get();
        Context c = RuntimeEnvironment.getApplication();
        // An older stored version code makes this launch look like an upgrade to the app.
        c.getSharedPreferences("prefs", 0).edit().putInt("version_code", 134).commit();
        // One file in the cache folder and one in the permanent-saisies update folder, both of
        // which the upgrade is expected to remove.
        File cache = new File(Configuration.basesCachePath(c), "activite_1"), maj = new File(Configuration.basesMajSaisiesActivitesPermanentesPath(c), "maj_500_4");
        for (File f : new File[] {cache, maj, new File(Configuration.basesPath(c), "7_9")})
            assertTrue(f.getParentFile().mkdirs() | f.createNewFile());
        // Builds base 7_9 with the listed tables and one activity holding one element, for the
        // upgrade to migrate.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Configuration.basesPath(c) + "/7_9", null);
        for (String t : new String[] {"activites (id, description_activite, avancement, instance_activite, service, droits)",
            "elements (id_element, description, precision, etats, mini, maxi, instructions, etats_ecart)", "ensembles (id_ensemble, description, instructions)",
            "organisation_activites (id, id_element, id_ensemble, id_parent integer, ordre, fond_ecran, icone)", "saisies (id integer primary key autoincrement, "
            + "date_saisie, id_ensemble, id_element, valeur, observations, photos, timestamp, date_transfert, utilisateur, transfered)",
            "saisies_photos (id_photo, date_transfert, photo, photo_originale)", "saisies_images (id_saisie_image, image)"})
            db.execSQL("create table " + t);
        db.execSQL("insert into activites values (9, 'Ancienne ronde', 0, 7, 'Maintenance', 1000)");
        db.execSQL("insert into elements values (1, 'Pression', 0, '', 0, 10, '', '')");
        db.execSQL("insert into ensembles values (0, 'Ancienne ronde', '')");
        // Row 1 is set 0 with parent -1, the root. Row 2 places element 1 under parent 0.
        db.execSQL("insert into organisation_activites values (1, null, 0, -1, 0, '', ''), (2, 1, null, 0, 1, '', '')");
        db.close();

        MainActivity a = accueil("alice", "alice2024").get();
        // After the upgrade the stored code is the current one, and both cache files are gone.
        assertEquals(135, c.getSharedPreferences("prefs", 0).getInt("version_code", -1));
        assertFalse(cache.exists() || maj.exists());
        // Index 1 is the first row under the stored-activities header, and the migrated base
        // appears there at 0%.
        assertEquals("Ancienne ronde 0%", lignes(a).get(1));
        saisir(ActiviteMemoriseeRef.newInstance(Configuration.basesPath(c) + "/7_9"), 1, "4");
        // One value on its only element brings the migrated base to 100%, so it can be written and
        // read through the current classes.
        assertEquals(100, ActiviteMemoriseeRef.newInstance(Configuration.basesPath(c) + "/7_9").avancement());
    }

    @Test
    public void b3b4b6b7_sectionsRechercheEtRafraichissement() {
        MainActivity a = accueil("alice", "alice2024").get();
        // The four headers with the server's sample activities under them; the new section holds
        // two.
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", NOUVELLES, "Tournée standard", "Consignation ligne 1");

        // B7: the search field (keyboard action), then its button; case does not matter
        EditText recherche = a.findViewById(R.id.rechercherEdit);
        recherche.setText("RONDE");
        // The keyboard search action runs the same filter as the button.
        recherche.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Headers always stay; only rows that match are kept, so 'RONDE' keeps 'Ronde de sécurité'
        // alone.
        voir(a, MEMORISEES, PERMANENTES, PLANIFIEES, "Ronde de sécurité", NOUVELLES);
        recherche.setText("piscine");
        a.findViewById(R.id.rechercherImage).performClick();
        voir(a, MEMORISEES, PERMANENTES, PLANIFIEES, NOUVELLES);
        // An empty search field brings back every row.
        recherche.setText("");
        a.findViewById(R.id.rechercherImage).performClick();

        // B6: the server plans activity 3; a swipe down shows it
        serveur("update activites set planifiee = 1 where id = 3");
        glisser(a);
        // Activity 3 now shows both as planned and, still, as new.
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", "Consignation ligne 1", NOUVELLES, "Tournée standard", "Consignation ligne 1");

        // B6: it is no longer new; the drawer's refresh item
        serveur("update activites set nouvelle = 0 where id = 3");
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rafraichir, 0);
        // With its new flag cleared on the server, the drawer's refresh item drops activity 3 from
        // the new section.
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", "Consignation ligne 1", NOUVELLES, "Tournée standard");
    }

    @Test
    public void b8b9b1_telechargerOuvrirPuisReprendre() {
        ActivityController<MainActivity> c = accueil("alice", "alice2024");
        MainActivity a = c.get();

        // B8, first time: the file is downloaded, kept in the cache, and opened at its root
        assertEquals(Arrays.asList("Démarrer l'activité"), toucher(a, "Tournée standard", "Démarrer l'activité"));
        Intent phone = ecranSuivant(a);
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        // The PhoneActivity receives the root set, id 0, of the started instance.
        EnsembleRef racine = (EnsembleRef) phone.getSerializableExtra("ensembleRefIntent");
        assertEquals(0, racine.id());
        ActiviteMemoriseeRef premiere = Globale.instance().currentActiviteMemorisee();
        assertEquals(premiere.instance(), racine.activite().instance());
        // The server has recorded the new instance under the login that started it.
        assertEquals("alice", serveur("select login from instances where instance = ?", premiere.instance()));
        // Reads the version of the file cached for activity 1.
        ActiviteCache cache = new ActiviteCache(a, 1, false);
        assertEquals(3, cache.numeroVersion());

        // B8 again, same version: a new instance made from the cache (marked here)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(cache.sqlFile(), null, 0);
        // The cached copy gets a distinct name, so the next start shows whether it was built from
        // the cache or downloaded.
        db.execSQL("update activites set description_activite = 'Tournée (cache)'");
        db.close();
        toucher(a, "Tournée standard", "Démarrer l'activité");
        ecranSuivant(a);
        ActiviteMemoriseeRef seconde = Globale.instance().currentActiviteMemorisee();
        assertEquals("Tournée (cache)", seconde.nom());
        // The instance built from the cache is still registered on the server.
        assertEquals(1L, serveur("select count(*) from instances where instance = ? and login = 'alice'", seconde.instance()));

        // B8, the server's version is newer: downloaded afresh
        serveur("update activites set version = 4 where id = 1");
        toucher(a, "Tournée standard", "Démarrer l'activité");
        ecranSuivant(a);
        assertEquals("Tournée standard", Globale.instance().currentActiviteMemorisee().nom());
        // The newer server version replaces both the instance content and the cached file's
        // version.
        assertEquals(4, cache.numeroVersion());

        // B1: back home, section 1 lists the three with their progress
        saisir(seconde, 5, "RAS");
        // Pause then resume refreshes the list, and a value saved in the second instance raises
        // its progress above 0.
        c.pause().resume();
        String reprise = "Tournée (cache) " + seconde.avancement() + "%";
        // Rows 1 to 3 are the stored instances; containsAll does not depend on their order.
        List<String> memorisees = lignes(a).subList(1, 4);
        assertTrue(memorisees.toString(), seconde.avancement() > 0 && memorisees.containsAll(Arrays.asList("Tournée standard 0%", reprise)));

        // B9: resume it, PhoneActivity opens at its root
        assertEquals(Arrays.asList("Reprendre", "Terminer"), toucher(a, reprise, "Reprendre"));
        phone = ecranSuivant(a);
        racine = (EnsembleRef) phone.getSerializableExtra("ensembleRefIntent");
        assertEquals(seconde.instance(), racine.activite().instance());
        // The whole window's visible text, checked for the activity's name with its progress and
        // the first set of the root.
        String ecran = textes(Robolectric.buildActivity(PhoneActivity.class, phone).setup().get().getWindow().getDecorView());
        assertTrue(ecran, ecran.contains("Tournée (cache) " + seconde.avancement() + "%") && ecran.contains("Bâtiment A"));
        // The untouched instance at 0% offers 'Commencer' as its first item instead of
        // 'Reprendre'.
        assertEquals("Commencer", toucher(a, "Tournée standard 0%", "Commencer").get(0));
    }

    @Test
    public void b10_terminerUneActivite() {
        ActivityController<MainActivity> c = accueil("alice", "alice2024");
        MainActivity a = c.get();
        toucher(a, "Ronde de sécurité", "Démarrer l'activité");
        ecranSuivant(a);
        ActiviteMemoriseeRef ronde = Globale.instance().currentActiviteMemorisee();
        saisir(ronde, 1, "Oui");
        c.pause().resume();
        // Row 1 is the first under the stored-activities header: the only stored instance, with
        // its progress.
        String ligne = lignes(a).get(1);

        toucher(a, ligne, "Terminer");
        assertEquals("Fin de l'activité : Êtes-vous sûr de vouloir terminer l'activité Ronde de sécurité ?", message(dialogue()));
        // The confirmation's click starts the transfer task, and retenues holds it so the screen
        // can be recreated before it runs.
        List<Runnable> envoi = TestServeur.retenues(() -> dialogue().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // the screen turns while the activity is sent: the result shows on the new one
        a = c.recreate().get();
        envoi.forEach(Runnable::run);
        TestServeur.attendre(() -> message(dialogue()).startsWith("Succès"));
        assertEquals("Succès : L'activité a été transférée.", message(dialogue()));
        // The result dialog is attached to the recreated activity, not the destroyed one.
        assertSame(a, ((ContextWrapper) dialogue().getContext()).getBaseContext());
        assertEquals("Oui", serveur("select valeur from saisies where instance = ? and id_element = 1", ronde.instance()));
        assertEquals(1L, serveur("select terminee from instances where instance = ?", ronde.instance()));
        // Non-digits are stripped from the row text, e.g. 'Ronde de sécurité 50%' gives '50',
        // which must equal the server's stored percentage.
        assertEquals(ligne.replaceAll("\\D", ""), "" + serveur("select pourcentage from instances where instance = ?", ronde.instance()));
        // After a finished transfer the local base file is deleted, and the list is back to its
        // starting rows.
        assertFalse(new File(ronde.sqliteFile()).exists());
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", NOUVELLES, "Tournée standard", "Consignation ligne 1");
    }

    @Test
    public void b13b14b2_activitePermanente() {
        ActivityController<MainActivity> c = accueil("alice", "alice2024");
        MainActivity a = c.get();
        // Local base of the permanent activity, named from the instance 500 and activity 4 that
        // the queries below use.
        File base = new File(Configuration.basesActivitesPermanentes(a), "500_4");

        // B13 without a local base: downloaded with the server's saisies, then opened
        toucher(a, "Registre cuve", "Démarrer l'activité");
        EnsembleRef racine = (EnsembleRef) ecranSuivant(a).getSerializableExtra("ensembleRefIntent");
        assertEquals(500, racine.activite().instance());
        assertTrue(base.exists());
        ActiviteMemoriseeRef registre = ActiviteMemoriseeRef.newInstance(base.getPath());
        // Element 2 holds the value the server already had before the download.
        assertEquals("Ouverte", valeur(registre, 2));

        // B13 with the local base, B14: its saisie is sent, then bob's is pulled
        saisir(registre, 4, "Cuve vidangée");
        // A saisie from another login for element 2, as the server would hold it after that
        // login's sync.
        serveur("insert into saisies (instance, id_activite, id_local, id_element, date_saisie, valeur, observations, photos, login) "
            + "values (500, 4, 9, 2, 20250108090000, 'Fermée', '', '', 'bob')");
        toucher(a, "Registre cuve", "Démarrer l'activité");
        ecranSuivant(a);
        // The same start sends the local saisie up and pulls the other login's value down.
        assertEquals("Cuve vidangée", serveur("select valeur from saisies where instance = 500 and id_element = 4"));
        assertEquals("Fermée", valeur(registre, 2));

        // B14, the server's version is newer: a new download
        serveur("update activites set version = 5 where id = 4");
        toucher(a, "Registre cuve", "Démarrer l'activité");
        ecranSuivant(a);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, 0);
        assertEquals(5, db.compileStatement("select numero_version from activites").simpleQueryForLong());
        db.close();
        // After the new version is downloaded, the local saisie is still there.
        assertEquals("Cuve vidangée", valeur(ActiviteMemoriseeRef.newInstance(base.getPath()), 4));

        // B13 again, the home screen left while the synchronization runs: nothing is started
        List<Runnable> realiser = TestServeur.retenues(() -> toucher(c.get(), "Registre cuve", "Démarrer l'activité"));
        // Two layers of held tasks: running the tap's task inside a second retenues holds the
        // synchronization that task starts.
        List<Runnable> synchronisation = TestServeur.retenues(() -> {
            realiser.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The screen is destroyed before the synchronization runs; no PhoneActivity may then be
        // started from it.
        c.pause().stop().destroy();
        synchronisation.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A fresh login gives a live home screen for the rest of the test.
        a = accueil("alice", "alice2024").get();

        // B2: the instance ended on the server; the refresh deletes the local base
        serveur("update instances set terminee = 1 where instance = 500");
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rafraichir, 0);
        // The refresh deletes the base in the background, so the test waits for the file to
        // disappear.
        TestServeur.attendre(() -> !base.exists());
        voir(a, MEMORISEES, PERMANENTES, PLANIFIEES, "Ronde de sécurité", NOUVELLES, "Tournée standard", "Consignation ligne 1");
    }

    @Test
    public void a8_serveurInjoignable() {
        MainActivity a = accueil("alice", "alice2024").get();
        assertTrue(Configuration.isOnline());
        // The permanent base is downloaded while the server is up, so it stays listed once the
        // server is down.
        new ActivitePermanenteDownloader(4, 500, Globale.instance().jeton(), false, a).download();
        TestServeur.horsLigne(() -> {
            assertFalse(Configuration.isOnline());
            glisser(a);
            // Offline, the refreshed list keeps the downloaded permanent activity while the
            // planned and new sections come back empty.
            voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, NOUVELLES);
            toucher(a, "Registre cuve", "Démarrer l'activité");
            TestServeur.attendre(() -> message(dialogue()).startsWith("Problème"));
            // Starting a permanent activity needs the server and fails with a network error
            // dialog.
            assertEquals("Problème réseau : Impossible de démarrer l'activité permanente.", message(dialogue()));
        });
    }
}
