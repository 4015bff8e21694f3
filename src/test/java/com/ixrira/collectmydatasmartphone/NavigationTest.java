/*
 * Drives tree navigation in PhoneActivity: opening an activity, tapping tree rows, the arrows,
 * search, back, and the title and home actions. After each step it checks the tree rows, the
 * screen shown and the action bar. The static helpers are shared with the other tests: arbre reads
 * the tree rows, ecran gets the fragment in the main layout, and texte reads a text view from that
 * fragment or from the activity. bouton, chercher and retour each act and then drain the main
 * looper, so the UI change has run before the next assertion.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.etat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** E1, E2, E4, E6, E7, E8, E24 in PhoneActivity, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Runs both before and after every test, so each test starts from a fresh TestServeur process
     * state and leaves one behind.
     */
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    static List<String> arbre(PhoneActivity a) {
        ListView l = a.findViewById(R.id.navigationArborescenceListView);
        // populateItems makes Robolectric build the list's item views. The rows are then read from
        // the adapter through each object's description.
        shadowOf(l).populateItems();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(((NavigationArborescenceObject) l.getAdapter().getItem(i)).description());
        return r;
    }

    /** Taps these rows of the tree one after the other. */
    static void taper(PhoneActivity a, String... lignes) {
        // Taps go through TestServeur.taper in order, so each later name must be a row of the tree
        // shown after the earlier tap.
        for (String ligne : lignes) TestServeur.taper(a, ligne);
    }

    static Fragment ecran(PhoneActivity a) {
        // Returns the fragment in the tablet fragment layout; its tag tells which kind of screen
        // is shown.
        return a.getFragmentManager().findFragmentById(R.id.tabletteFragmentLayout);
    }

    static void bouton(PhoneActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the next assertion sees the
        // resulting screen.
        ShadowLooper.idleMainLooper();
    }

    static String texte(PhoneActivity a, int id) {
        TextView t = ecran(a).getView().findViewById(id);
        // Looks in the current fragment's view first and falls back to the activity, so both
        // fragment ids and action-bar ids work. ecran must not be null here.
        return ((TextView) (t != null ? t : a.findViewById(id))).getText().toString();
    }

    static void chercher(PhoneActivity a, String texte) {
        EditText r = a.findViewById(R.id.rechercherEdit);
        r.setText(texte);
        // Fires the search editor action, as the keyboard's search key would.
        r.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    static void retour(PhoneActivity a) {
        // Back goes through the OnBackPressedDispatcher, so callbacks the activity registered
        // there handle it.
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void e1e2e4e6e7e8e24_ouvrirNaviguerRevenirChercher() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        assertEquals("Tournée standard", texte(a, R.id.actionBarTitre));
        // A freshly opened activity starts at 0% filled.
        assertEquals("0%", texte(a, R.id.actionBarPourcentage));
        assertEquals(List.of("Bâtiment A", "Tableau de bord"), arbre(a));
        assertEquals("Tournée standard", texte(a, R.id.ensembleNom));

        taper(a, "Bâtiment A", "Salle des machines");
        assertEquals(TabletteActivityBase.TAG_FRAGMENT_LOGO_CMD, ecran(a).getTag());
        assertEquals("Salle des machines", texte(a, R.id.ensembleNom));
        assertEquals(List.of("Bâtiment A", "Salle des machines", "Pression (bar)", "État pompe", "Défauts constatés", "Compteur horaire", "Contrôles"), arbre(a));
        // At this point searching "panne" finds nothing and a toast says so. Once the state
        // "Mauvais" is chosen below, the tree gains "Cause de la panne" at index 7, and the same
        // search then opens it.
        chercher(a, "panne");
        assertEquals(a.getString(R.string.ensemble_ou_element_non_trouve), ShadowToast.getTextOfLatestToast());

        taper(a, "État pompe");
        assertEquals("État pompe", texte(a, R.id.saisieElementNom));
        etat(a, "Mauvais");
        bouton(a, R.id.h_fleche_droite);
        assertEquals("Défauts constatés", texte(a, R.id.saisieElementNom));
        bouton(a, R.id.h_fleche_monter);
        assertEquals("Salle des machines", texte(a, R.id.ensembleNom));
        assertEquals("Cause de la panne", arbre(a).get(7));

        chercher(a, "panne");
        assertEquals("Cause de la panne", texte(a, R.id.saisieElementNom));
        // The first back leaves the element for its ensemble; the second goes up to the parent
        // ensemble.
        retour(a);
        assertEquals("Salle des machines", texte(a, R.id.ensembleNom));
        retour(a);
        assertEquals("Bâtiment A", texte(a, R.id.ensembleNom));
        bouton(a, R.id.h_fleche_droite);
        assertEquals("Salle des machines", texte(a, R.id.ensembleNom));
        // Tapping the action-bar title returns to the activity's root ensemble and its two top
        // rows.
        a.findViewById(R.id.actionBarTitre).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Tournée standard", texte(a, R.id.ensembleNom));
        assertEquals(List.of("Bâtiment A", "Tableau de bord"), arbre(a));
        // The home button finishes this activity and starts MainActivity as the next activity.
        a.findViewById(R.id.actionBarAccueil).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
