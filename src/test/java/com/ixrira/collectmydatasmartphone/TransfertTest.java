/*
 * Drives MainActivity with Robolectric against the test server: it turns the drawer switch from
 * DrawerTest.filDeLEau on, opens a standard activity, taps down to one element and enters 3. The
 * test then polls both sides until the transfer has happened, so no fixed delay is needed. It
 * checks the server's saisies and instances tables and the activity's local SQLite file, then the
 * action bar.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Switch;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Globale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** C2: the background transfer "au fil de l'eau" of a standard activity. */
@RunWith(RobolectricTestRunner.class)
public class TransfertTest {
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    @Test
    public void c2LeTimerEnvoieLaSaisieEtLAvancement() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestServeur.accueil(TestServeur.connexion("alice", "alice2024"))).setup().get();
        Switch filEau = DrawerTest.filDeLEau(main);
        // A Switch flips on each click, so after this pair it is back in its first state; the flag
        // must still read true after both clicks.
        filEau.performClick();
        filEau.performClick();
        assertEquals(true, Globale.isTranfertFilEau());
        // The three taps walk from the activity down to the element that receives the value.
        PhoneActivity a = TestServeur.activite(main, "Tournée standard");
        TestServeur.taper(a, "Bâtiment A");
        TestServeur.taper(a, "Salle des machines");
        TestServeur.taper(a, "Pression (bar)");
        AmqpTest.saisir(a, "3");
        long instance = Globale.instance().currentActiviteMemorisee().instance();
        // Only the latest row by numero for element 1 counts, so an earlier value for that element
        // cannot satisfy the wait.
        TestServeur.attendre(() -> "3".equals(TestServeur.valeur("select valeur from saisies where instance = " + instance + " and id_element = 1 order by numero desc limit 1")));
        TestServeur.attendre(() -> !"0".equals(TestServeur.valeur("select pourcentage from instances where instance = " + instance)));
        TestServeur.attendre(() -> "1".equals(TestServeur.locale(Globale.instance().currentActiviteMemorisee().sqliteFile(), "select pourcentage_avancement_modified from activites")));
        // Checked only after all three waits, once the local transfered flag for element 1 should
        // be set.
        assertEquals("1", TestServeur.locale(Globale.instance().currentActiviteMemorisee().sqliteFile(), "select transfered from saisies where id_element = 1"));
        // Not permanent: the percentage stays and no sync icon shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionBarPourcentage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.actionBarConnectivite).getVisibility());
    }
}
