package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.ObservationsTest.contenu;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.ligne;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.observation;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.photographier;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.taper;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.toucher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.ixrira.DecodeurImage;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Pixel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** E18, E20-E23 in PhoneActivity, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecodeurImage.class)
public class AlertesTest {
    @After
    public void fermer() {
        TestServeur.fermer();
    }

    @Test
    public void e20_e21_alerteManuelleAvecPhotoPuisAlerteHorsGamme() throws Exception {
        PhoneActivity a = TestServeur.demarrer(TestServeur.accueil("alice", "alice2024"), "Tournée standard");
        toucher(a, "Bâtiment A");
        toucher(a, "Salle des machines");
        toucher(a, "Pression (bar)");
        valeur(a).setText("3");
        observation(a).setText("Manomètre encrassé");
        photographier(a);
        taper(a, R.id.h_message);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.sur_envoyer_message, a.getString(R.string.le_mms)), shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] photo = photo(a);
        TestServeur.attendre(() -> message("Valeur : 3.0\n") != null);
        for (String ligne : new String[] {"Agent : Alice Martin\n", "Élément : Pression (bar)\nValeur : 3.0\n", "Observation : Manomètre encrassé"})
            assertEquals("alice|+33600000001|1", message(ligne));
        assertArrayEquals(photo, image("Valeur : 3.0\n"));

        valeur(a).setText("9");
        taper(a, R.id.h_fleche_droite);
        assertEquals("9", ligne(a, "select valeur from saisies where id_element = 1"));
        TestServeur.attendre(() -> message("Valeur : 9.0\n") != null);
        assertEquals("alice|+33600000001|1", message("Valeur : 9.0\n"));
    }

    @Test
    public void e22_e21_consignationConfirmeeCadenasEtAlertes() throws Exception {
        PhoneActivity a = TestServeur.demarrer(TestServeur.accueil("alice", "alice2024"), "Consignation ligne 1");
        toucher(a, "Machine M1");
        toucher(a, "Consignation générale électrique");
        EtatsListeView etats = ObservationsTest.trouver(contenu(a).getView(), EtatsListeView.class);
        assertEquals(a.getString(R.string.locked_out_value), etats.getItemAtPosition(0));
        AlertDialog confirmation = choisir(etats, 0);
        assertTrue(shadowOf(confirmation).getMessage().toString().startsWith("Ouvrir et cadenasser le sectionneur\n"));
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("|null", etats.etatsSelected() + "|" + ligne(a, "select valeur from saisies where id_element = 1"));
        choisir(etats, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Consigné", ligne(a, "select valeur from saisies where id_element = 1"));
        assertEquals("ferme|creux", cadenas(a, "Consignation générale électrique") + "|" + cadenas(a, "Sectionneur principal"));
        TestServeur.attendre(() -> message("Élément : Consignation générale électrique\nValeur : Consigné\nType de consignation : Électrique\n") != null);
        assertEquals("alice|+33600000003|0", message("Élément : Consignation générale électrique\n"));

        toucher(a, "Machine M1");
        assertEquals("creux|", cadenas(a, "Machine M1") + "|" + cadenas(a, "Machine M2"));
        toucher(a, "Machine M2");
        toucher(a, "Disjoncteur");
        etats = ObservationsTest.trouver(contenu(a).getView(), EtatsListeView.class);
        choisir(etats, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ferme|creux", cadenas(a, "Disjoncteur") + "|" + cadenas(a, "Machine M2"));
        choisir(etats, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Déconsigné", ligne(a, "select valeur from saisies where id_element = 6"));
        assertEquals("|", cadenas(a, "Disjoncteur") + "|" + cadenas(a, "Machine M2"));
        TestServeur.attendre(() -> message("Élément : Disjoncteur\nValeur : Déconsigné\n") != null);
        assertEquals("alice|+33600000003|0", message("Élément : Disjoncteur\nValeur : Consigné\n"));
    }

    /** A tap on state i of a lockout element: the confirmation it asks. */
    static AlertDialog choisir(EtatsListeView etats, int i) {
        etats.performItemClick(etats.getChildAt(i), i, i);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The padlock the tree pane shows on the row named nom: "ferme", "creux" or "". */
    static String cadenas(PhoneActivity a, String nom) {
        ListView arbre = a.findViewById(R.id.navigationArborescenceListView);
        for (int i = 0; i < arbre.getCount(); i++)
            if (nom.equals(((NavigationArborescenceObject) arbre.getItemAtPosition(i)).description())) {
                ImageView v = arbre.getAdapter().getView(i, null, arbre).findViewById(R.id.itemDone);
                if (v.getVisibility() != View.VISIBLE) return "";
                Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                return b.sameAs(Pixel.assetToBitmap(a, "images/cadena_ferme.png")) ? "ferme"
                    : b.sameAs(Pixel.assetToBitmap(a, "images/cadena_creux.png")) ? "creux" : "?";
            }
        return null;
    }

    static EditText valeur(PhoneActivity a) {
        return contenu(a).getView().findViewById(R.id.valeurSaisieEditText);
    }

    static byte[] photo(PhoneActivity a) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ObservationsTest.activite(a), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select photo from saisies_photos", null)) {
            c.moveToFirst();
            return c.getBlob(0);
        } finally {
            db.close();
        }
    }

    /** login|phoneNumbers|imageCount of the last message the server received whose text contains texte; null when none. */
    static String message(String texte) {
        try (Connection c = TestServeur.get().db();
             PreparedStatement p = c.prepareStatement("select login || '|' || numeros || '|' || nb_images from messages where instr(texte, ?) > 0 order by id desc")) {
            p.setString(1, texte);
            ResultSet r = p.executeQuery();
            return r.next() ? r.getString(1) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] image(String texte) throws Exception {
        try (Connection c = TestServeur.get().db();
             PreparedStatement p = c.prepareStatement("select i.image from messages m join messages_images i on i.id_message = m.id where instr(m.texte, ?) > 0 order by m.id desc")) {
            p.setString(1, texte);
            ResultSet r = p.executeQuery();
            return r.next() ? r.getBytes(1) : null;
        }
    }
}
