/*
 * Robolectric test of the graphic screen of ensemble 3 in "Tournée standard". It finds the custom
 * views by walking the view tree with vues, edits a field, taps smileys and checkboxes, and checks
 * each stored value through SaisieTypesTest.requete. It also checks that tapping an icon opens its
 * entry view and that going up returns to the graphic screen. Each test both starts and ends with
 * a new TestServeur process.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.NavigationTest.*;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.requete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** E3: the graphic screen of ensemble 3 "Tableau de bord". */
@RunWith(RobolectricTestRunner.class)
public class EcranGraphiqueTest {
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    /**
     * Depth-first, parent before children, so the list follows layout order; get(0) and get(1)
     * later rely on that order.
     */
    static <T extends View> List<T> vues(View v, Class<T> c) {
        List<T> r = new ArrayList<>();
        if (c.isInstance(v)) r.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(vues(((ViewGroup) v).getChildAt(i), c));
        return r;
    }

    /**
     * Matches on id_element alone, taking the value from the single activity open in the screen.
     */
    static String valeur(PhoneActivity a, long idElement) {
        return requete(a, "select valeur from saisies where id_element = ?", "" + idElement);
    }

    @Test
    public void e3_iconesChampSmileysCadenasCases() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Tableau de bord");
        assertEquals("navigationGraphiqueFrag", ecran(a).getTag());
        View ecran = ecran(a).getView();
        List<IconeEcranGraphiqueView> icones = vues(ecran, IconeEcranGraphiqueView.class);
        assertEquals(2, icones.size());
        assertNotNull(icones.get(1).getDrawable());
        // The second icon's x position must be seven times the first's, within 0.01.
        assertEquals(7f, icones.get(1).getX() / icones.get(0).getX(), 0.01f);

        IconeEcranEditText debit = vues(ecran, IconeEcranEditText.class).get(0);
        debit.setText("42");
        // IME_ACTION_DONE commits the typed value to the base, as the keyboard's done key would.
        debit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("42", valeur(a, 20));

        Map<Long, SmileysEcranGraphiqueView> smileys = new HashMap<>();
        for (SmileysEcranGraphiqueView s : vues(ecran, SmileysEcranGraphiqueView.class)) smileys.put(s.organisationActivite().idElement(), s);
        // Each pair is {id_element, index of the image tapped}. Element 25 is tapped twice, at
        // images 0 and 2, giving "Casque,Lunettes" and flags [true, false, true].
        long[][] taps = {{21, 2}, {22, 1}, {23, 0}, {25, 0}, {25, 2}};
        for (long[] t : taps) smileys.get(t[0]).imageViewSmileys_.get((int) t[1]).performClick();
        // Idling the main looper lets the taps' posted saves run before the values are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Moyen", valeur(a, 21));
        assertEquals("KO", valeur(a, 22));
        assertEquals("Fermé", valeur(a, 23));
        assertEquals("Casque,Lunettes", valeur(a, 25));
        assertEquals(List.of(true, false, true), smileys.get(25L).isChecked_);
        assertEquals(List.of(true, false), smileys.get(23L).isChecked_);
        // The entries made so far raise the progress shown in the action bar to 19%.
        assertEquals("19%", texte(a, R.id.actionBarPourcentage));

        // Tapping the first icon opens the entry view for Température, with its allowed range in
        // the label.
        icones.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Température\n(entre 15.0 et 30.0)", texte(a, R.id.saisieElementNom));
        // The up arrow must return to the graphic fragment.
        bouton(a, R.id.h_fleche_monter);
        assertEquals("navigationGraphiqueFrag", ecran(a).getTag());
    }
}
