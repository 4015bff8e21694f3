package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteCache;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.SaisieRef;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** B jobs: the home screen of MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccueilTest {
    static final String MEMORISEES = "Activités en cours", PERMANENTES = "Activités permanentes", PLANIFIEES = "Activités planifiées",
        NOUVELLES = "Nouvelles activités";

    static ActivityController<MainActivity> accueil(String login, String password) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, TestServeur.accueil(TestServeur.connexion(login, password))).setup();
        TestServeur.attendre(() -> lignes(c.get()).contains("Tournée standard"));
        return c;
    }

    /** The rows as the user reads them: the visible texts of each row. */
    static List<String> lignes(Activity a) {
        ListView l = a.findViewById(R.id.listView);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            r.add(textes(l.getAdapter().getView(i, null, l)));
        return r;
    }

    private static String textes(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = textes(((ViewGroup) v).getChildAt(i));
            s += s.isEmpty() || t.isEmpty() ? t : " " + t;
        }
        return s;
    }

    /** Waits until the list shows these rows. */
    static void voir(Activity a, String... attendu) {
        try {
            TestServeur.attendre(() -> lignes(a).equals(Arrays.asList(attendu)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(attendu), lignes(a));
        }
    }

    /** A tap on the row, then the item of its context menu; gives the menu's items. */
    static List<String> toucher(Activity a, String ligne, String choix) {
        ListView l = a.findViewById(R.id.listView);
        int pos = lignes(a).indexOf(ligne);
        l.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = dialogue();
        List<String> items = new ArrayList<>();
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
        return shadowOf(d).getTitle() + " : " + shadowOf(d).getMessage();
    }

    /** Yes to the confirmation, whose text it gives. */
    static String oui() {
        AlertDialog d = dialogue();
        String m = message(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    static Intent ecranSuivant(Activity a) {
        TestServeur.attendre(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static Object serveur(String sql, Object... valeurs) throws Exception {
        try (Connection c = TestServeur.get().db(); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < valeurs.length; i++) p.setObject(i + 1, valeurs[i]);
            if (!p.execute()) return (long) p.getUpdateCount();
            ResultSet r = p.getResultSet();
            Object o = r.next() ? r.getObject(1) : null;
            return o instanceof Number ? ((Number) o).longValue() : o;
        }
    }

    static void saisir(ActiviteMemoriseeRef activite, long element, String valeur) {
        SaisieRef saisie = new SaisieRef(activite);
        saisie.load(element, SaisieRef.TYPE_ELEMENT);
        saisie.setValeur(valeur);
        saisie.saveWithTokenAndTime(false);
    }

    @Test
    public void b3b4b6b7_sectionsRechercheEtRafraichissement() throws Exception {
        MainActivity a = accueil("alice", "alice2024").get();
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", NOUVELLES, "Tournée standard", "Consignation ligne 1");

        // B7: the search field (keyboard action), then its button; case does not matter
        EditText recherche = a.findViewById(R.id.rechercherEdit);
        recherche.setText("RONDE");
        recherche.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        voir(a, MEMORISEES, PERMANENTES, PLANIFIEES, "Ronde de sécurité", NOUVELLES);
        recherche.setText("piscine");
        a.findViewById(R.id.rechercherImage).performClick();
        voir(a, MEMORISEES, PERMANENTES, PLANIFIEES, NOUVELLES);
        recherche.setText("");
        a.findViewById(R.id.rechercherImage).performClick();

        // B6: the server plans activity 3; a swipe down shows it
        serveur("update activites set planifiee = 1 where id = 3");
        View swipe = a.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", "Consignation ligne 1", NOUVELLES, "Tournée standard", "Consignation ligne 1");

        // B6: it is no longer new; the drawer's refresh item
        serveur("update activites set nouvelle = 0 where id = 3");
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rafraichir, 0);
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", "Consignation ligne 1", NOUVELLES, "Tournée standard");
        serveur("update activites set planifiee = 0, nouvelle = 1 where id = 3");
    }

    @Test
    public void b8b9b1_telechargerOuvrirPuisReprendre() throws Exception {
        ActivityController<MainActivity> c = accueil("alice", "alice2024");
        MainActivity a = c.get();

        // B8, first time: the file is downloaded, kept in the cache, and opened at its root
        assertEquals(Arrays.asList("Démarrer l'activité"), toucher(a, "Tournée standard", "Démarrer l'activité"));
        Intent phone = ecranSuivant(a);
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        EnsembleRef racine = (EnsembleRef) phone.getSerializableExtra("ensembleRefIntent");
        assertEquals(0, racine.id());
        ActiviteMemoriseeRef premiere = Globale.instance().currentActiviteMemorisee();
        assertEquals(premiere.instance(), racine.activite().instance());
        assertEquals("alice", serveur("select login from instances where instance = ?", premiere.instance()));
        ActiviteCache cache = new ActiviteCache(a, 1, false);
        assertEquals(3, cache.numeroVersion());

        // B8 again, same version: a new instance made from the cache (marked here)
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(cache.sqlFile(), null, 0);
        db.execSQL("update activites set description_activite = 'Tournée (cache)'");
        db.close();
        toucher(a, "Tournée standard", "Démarrer l'activité");
        ecranSuivant(a);
        ActiviteMemoriseeRef seconde = Globale.instance().currentActiviteMemorisee();
        assertEquals("Tournée (cache)", seconde.nom());
        assertEquals(1L, serveur("select count(*) from instances where instance = ? and login = 'alice'", seconde.instance()));

        // B8, the server's version is newer: downloaded afresh
        serveur("update activites set version = 4 where id = 1");
        toucher(a, "Tournée standard", "Démarrer l'activité");
        ecranSuivant(a);
        assertEquals("Tournée standard", Globale.instance().currentActiviteMemorisee().nom());
        assertEquals(4, cache.numeroVersion());
        serveur("update activites set version = 3 where id = 1");

        // B1: back home, section 1 lists the three with their progress
        saisir(seconde, 5, "RAS");
        c.pause().resume();
        List<String> memorisees = lignes(a).subList(1, 4);
        assertTrue(memorisees.toString(), memorisees.containsAll(Arrays.asList("Tournée standard 0%", "Tournée (cache) 4%")));

        // B9: resume it, PhoneActivity opens at its root
        assertEquals(Arrays.asList("Reprendre", "Terminer"), toucher(a, "Tournée (cache) 4%", "Reprendre"));
        racine = (EnsembleRef) ecranSuivant(a).getSerializableExtra("ensembleRefIntent");
        assertEquals(0, racine.id());
        assertEquals(seconde.instance(), racine.activite().instance());
        assertEquals("Commencer", toucher(a, "Tournée standard 0%", "Commencer").get(0));
    }

    @Test
    public void b10_terminerUneActivite() throws Exception {
        ActivityController<MainActivity> c = accueil("alice", "alice2024");
        MainActivity a = c.get();
        toucher(a, "Ronde de sécurité", "Démarrer l'activité");
        ecranSuivant(a);
        ActiviteMemoriseeRef ronde = Globale.instance().currentActiviteMemorisee();
        saisir(ronde, 1, "Oui");
        c.pause().resume();
        String ligne = lignes(a).get(1);

        toucher(a, ligne, "Terminer");
        assertEquals("Fin de l'activité : Êtes-vous sûr de vouloir terminer l'activité Ronde de sécurité ?", oui());
        TestServeur.attendre(() -> message(dialogue()).startsWith("Succès"));
        assertEquals("Succès : L'activité a été transférée.", message(dialogue()));
        assertEquals("Oui", serveur("select valeur from saisies where instance = ? and id_element = 1", ronde.instance()));
        assertEquals(1L, serveur("select terminee from instances where instance = ?", ronde.instance()));
        assertEquals(ligne.replaceAll("\\D", ""), "" + serveur("select pourcentage from instances where instance = ?", ronde.instance()));
        assertFalse(new File(ronde.sqliteFile()).exists());
        voir(a, MEMORISEES, PERMANENTES, "Registre cuve", PLANIFIEES, "Ronde de sécurité", NOUVELLES, "Tournée standard", "Consignation ligne 1");
    }
}
