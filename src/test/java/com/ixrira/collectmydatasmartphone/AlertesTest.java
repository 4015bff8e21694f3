/*
 * Robolectric tests of the alert, lockout and end-of-activity behaviour of PhoneActivity. Each
 * test opens an activity from the home screen through TestServeur and drives it with helpers
 * shared from other test classes. Results are checked in three places: the app's local base via
 * requete and blob, the stub server's messages, saisies and instances tables via
 * AccueilTest.serveur, and the dialogs or Intents the activity produced. The DecodeurImage shadow
 * is active for every test here.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.AccueilTest.serveur;
import static com.ixrira.collectmydatasmartphone.NavigationTest.bouton;
import static com.ixrira.collectmydatasmartphone.NavigationTest.ecran;
import static com.ixrira.collectmydatasmartphone.NavigationTest.taper;
import static com.ixrira.collectmydatasmartphone.NavigationTest.texte;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.blob;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.observation;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.photographier;
import static com.ixrira.collectmydatasmartphone.ObservationsTest.repondre;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.etat;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.requete;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.saisir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.ixrira.DecodeurImage;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Pixel;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** E18, E20-E23 in PhoneActivity, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecodeurImage.class)
public class AlertesTest {
    /**
     * Both annotations are on one method, so the process-wide reset runs before and after each
     * test.
     */
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    @Test
    public void e20_e21_alerteManuelleAvecPhotoPuisAlerteHorsGamme() throws Exception {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Bâtiment A", "Salle des machines", "Pression (bar)");
        // With the value 3 entered, an observation typed and a photo taken, the message button
        // asks for confirmation.
        saisir(a, R.id.valeurSaisieEditText, "3");
        observation(a).setText("Manomètre encrassé");
        photographier(a);
        bouton(a, R.id.h_message);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the channel, here the MMS string.
        assertEquals(a.getString(R.string.sur_envoyer_message, a.getString(R.string.le_mms)), shadowOf(confirmation).getMessage().toString());
        repondre(confirmation, DialogInterface.BUTTON_POSITIVE);
        // The locally stored photo, which the server must hold byte for byte as the image of the
        // message.
        byte[] photo = blob(a, "select photo from saisies_photos");
        // Sending runs in the background, so the test waits until the server has a message whose
        // text contains the value formatted as a double, '3.0'. Each text line is then checked to
        // find a message with the same login, number and one image.
        TestServeur.attendre(() -> message("Valeur : 3.0\n") != null);
        for (String ligne : new String[] {"Agent : Alice Martin\n", "Élément : Pression (bar)\nValeur : 3.0\n", "Observation : Manomètre encrassé"})
            assertEquals("alice|+33600000001|1", message(ligne));
        assertArrayEquals(photo, (byte[]) serveur("select i.image from messages m join messages_images i on i.id_message = m.id where instr(m.texte, ?) > 0", "Valeur : 3.0\n"));

        // Saving 9 and moving on sends a second message without the message button being pressed;
        // the value is stored locally too.
        saisir(a, R.id.valeurSaisieEditText, "9");
        bouton(a, R.id.h_fleche_droite);
        assertEquals("9", requete(a, "select valeur from saisies where id_element = 1"));
        TestServeur.attendre(() -> message("Valeur : 9.0\n") != null);
        assertEquals("alice|+33600000001|1", message("Valeur : 9.0\n"));
    }

    @Test
    public void e22_e21_consignationConfirmeeCadenasEtAlertes() throws Exception {
        PhoneActivity a = TestServeur.activite("Consignation ligne 1");
        taper(a, "Machine M1");
        taper(a, "Consignation générale électrique");
        EtatsListeView etats = a.findViewById(R.id.etatsSaisieListView);
        // Guards the literal 'Consigné' used in the taps below against a change of the resource.
        assertEquals("Consigné", a.getString(R.string.locked_out_value));
        AlertDialog confirmation = choisir(a, "Consigné");
        // The confirmation starts with the element's instructions.
        assertTrue(shadowOf(confirmation).getMessage().toString().startsWith("Ouvrir et cadenasser le sectionneur\n"));
        repondre(confirmation, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer leaves no state selected and no saisie row, so the joined string is ''
        // plus '|' plus null: '|null'.
        assertEquals("|null", etats.etatsSelected() + "|" + requete(a, "select valeur from saisies where id_element = 1"));
        repondre(choisir(a, "Consigné"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Consigné", requete(a, "select valeur from saisies where id_element = 1"));
        // The confirmed element shows a closed padlock and 'Sectionneur principal' a hollow one.
        assertEquals("ferme|creux", cadenas(a, "Consignation générale électrique") + "|" + cadenas(a, "Sectionneur principal"));
        // The test waits on the full text, then identifies the message by its first line; it
        // carries no image.
        TestServeur.attendre(() -> message("Élément : Consignation générale électrique\nValeur : Consigné\nType de consignation : Électrique\n") != null);
        assertEquals("alice|+33600000003|0", message("Élément : Consignation générale électrique\n"));

        taper(a, "Machine M1");
        // Back at Machine M1, M1 shows a hollow padlock and M2 none.
        assertEquals("creux|", cadenas(a, "Machine M1") + "|" + cadenas(a, "Machine M2"));
        taper(a, "Machine M2");
        taper(a, "Disjoncteur");
        repondre(choisir(a, "Consigné"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("ferme|creux", cadenas(a, "Disjoncteur") + "|" + cadenas(a, "Machine M2"));
        // 'Déconsigné' replaces the value of element 6 and clears both padlocks.
        repondre(choisir(a, "Déconsigné"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Déconsigné", requete(a, "select valeur from saisies where id_element = 6"));
        assertEquals("|", cadenas(a, "Disjoncteur") + "|" + cadenas(a, "Machine M2"));
        TestServeur.attendre(() -> message("Élément : Disjoncteur\nValeur : Déconsigné\n") != null);
        // The earlier 'Consigné' message stays on the server with the same login, number and no
        // image.
        assertEquals("alice|+33600000003|0", message("Élément : Disjoncteur\nValeur : Consigné\n"));
    }

    @Test
    public void e23_e20_inspectionPuisAlerteParCourriel() throws Exception {
        PhoneActivity a = TestServeur.activite("Ronde de sécurité");
        bouton(a, R.id.btn_afficher_arborescence);
        // Five flags in the order of boutons: at the root only the two add buttons show.
        assertEquals("++---", boutons(a));
        bouton(a, R.id.h_fleche_bas_plus);
        assertEquals("Extérieur", ((TabletteFragmentLogoCMDWithButtons) ecran(a)).ensemble().nom());
        bouton(a, R.id.h_fleche_droite_plus);
        // On an entry screen the two add buttons hide, while up, next and instructions show.
        assertEquals("Portail fermé|--+++", ((TabletteSaisieFragment) ecran(a)).elementRef().nom() + "|" + boutons(a));
        assertEquals("7", requete(a, "select count(*) from organisation_activites"));

        etat(a, "Oui");
        photographier(a);
        bouton(a, R.id.h_message);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // For this element the confirmation names the email channel.
        assertEquals(a.getString(R.string.sur_envoyer_message, a.getString(R.string.l_email)), shadowOf(confirmation).getMessage().toString());
        repondre(confirmation, DialogInterface.BUTTON_POSITIVE);
        // The email leaves through a send-multiple Intent to a mail app, carrying the address, the
        // text and one content Uri per photo.
        Intent courriel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, courriel.getAction());
        assertArrayEquals(new String[] {"securite@exemple.test"}, courriel.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(courriel.getStringExtra(Intent.EXTRA_TEXT).contains("Élément : Portail fermé\nValeur : Oui\n"));
        ArrayList<Uri> pieces = courriel.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, pieces.size());
        // The attached Uri is opened through the app's content resolver, and its bytes must equal
        // the stored photo.
        try (InputStream piece = a.getContentResolver().openInputStream(pieces.get(0))) {
            assertArrayEquals(blob(a, "select photo from saisies_photos"), piece.readAllBytes());
        }
        // No server message is recorded for this element, so email alerts do not go through the
        // server.
        assertNull(message("Portail fermé"));
    }

    /** Which of add-child, add-sibling, up, next and instructions the menu shows: + or -. */
    static String boutons(PhoneActivity a) {
        // The ids' order gives the flag positions: '++---' means only add-child and add-sibling
        // are visible.
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.h_fleche_bas_plus, R.id.h_fleche_droite_plus, R.id.h_fleche_monter, R.id.h_fleche_droite, R.id.h_instructions})
            sb.append(a.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-");
        return sb.toString();
    }

    @Test
    public void e18_finDActiviteEnvoyerEtGarderPuisEnvoyerTerminerSupprimer() throws Exception {
        PhoneActivity a = TestServeur.activite("Ronde de sécurité");
        // The instance number of the started activity, used to find its rows on the server.
        long instance = ((EnsembleRef) a.getIntent().getSerializableExtra("ensembleRefIntent")).activite().instance();
        taper(a, "Extérieur");
        taper(a, "Portail fermé");
        etat(a, "Oui");
        taper(a, "Température extérieure");
        saisir(a, R.id.valeurSaisieEditText, "12");
        taper(a, "Extérieur");
        taper(a, "Intérieur");
        taper(a, "Alarme active");
        etat(a, "Oui");
        bouton(a, R.id.h_fleche_droite);
        // The last next press brings progress to 100% and opens the end dialog.
        assertEquals("100%", texte(a, R.id.actionBarPourcentage));
        AlertDialog fin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.veuillez_choisir_une_action_titre), shadowOf(fin).getTitle().toString());
        // Item 1 sends the activity and keeps it: the server gets every value with terminee 0.
        shadowOf(fin).clickOnItem(1);
        TestServeur.attendre(() -> a.getString(R.string.transfert_activite_succes_message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Example result '1=Oui,2=12,3=Oui|100|0': three values, 100 percent, not finished.
        assertEquals("1=Oui,2=12,3=Oui|100|0", serveur("select group_concat(id_element || '=' || valeur) || '|' || i.pourcentage || '|' || i.terminee from saisies s join instances i on i.instance = s.instance where s.instance = ?", instance));
        // All three local saisies are kept and flagged as transferred.
        assertEquals("3|3", requete(a, "select count(*) || '|' || sum(transfered) from saisies"));

        TestServeur.nouveauProcessus(); // the app started again: the stored activity is resumed from the home screen
        PhoneActivity b = TestServeur.activite("Ronde de sécurité");
        // The resumed screen is the same instance, so the stored base survived the restart.
        assertEquals(instance, ((EnsembleRef) b.getIntent().getSerializableExtra("ensembleRefIntent")).activite().instance());
        taper(b, "Intérieur");
        taper(b, "Observations");
        saisir(b, R.id.texteSaisieEditText, "RAS");
        bouton(b, R.id.h_fleche_droite);
        // Item 2, then its confirmation, sends and finishes the activity, and the screen closes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        repondre(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestServeur.attendre(b::isFinishing);
        // Four saisies now, the Observations one added, and the instance marked finished.
        assertEquals("4|1", serveur("select count(*) || '|' || i.terminee from saisies s join instances i on i.instance = s.instance where s.instance = ?", instance));
        File base = new File(((EnsembleRef) b.getIntent().getSerializableExtra("ensembleRefIntent")).activite().sqliteFile());
        // Pausing the finishing activity is the step after which the base file must be gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(b);
        assertFalse(base.exists());
    }

    /** A tap on a state of a lockout element: the confirmation it asks. */
    static AlertDialog choisir(PhoneActivity a, String etat) {
        etat(a, etat);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The padlock the tree pane shows on the row named nom: "ferme", "creux" or "". */
    static String cadenas(PhoneActivity a, String nom) {
        ListView arbre = a.findViewById(R.id.navigationArborescenceListView);
        // getCount and the adapter cover every row, scrolled out of view or not.
        for (int i = 0; i < arbre.getCount(); i++)
            if (nom.equals(((NavigationArborescenceObject) arbre.getItemAtPosition(i)).description())) {
                // The row view is built afresh, and its icon is compared pixel by pixel with the
                // two asset images; any other image gives '?'.
                ImageView v = arbre.getAdapter().getView(i, null, arbre).findViewById(R.id.itemDone);
                if (v.getVisibility() != View.VISIBLE) return "";
                Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
                return b.sameAs(Pixel.assetToBitmap(a, "images/cadena_ferme.png")) ? "ferme"
                    : b.sameAs(Pixel.assetToBitmap(a, "images/cadena_creux.png")) ? "creux" : "?";
            }
        // null when no row has that name, which is distinct from '' for a row with no padlock.
        return null;
    }

    /** login|phoneNumbers|imageCount of the last message the server received whose text contains texte; null when none. */
    static String message(String texte) {
        // Rows come newest first, and serveur reads only the first, so the latest matching message
        // wins.
        return (String) serveur("select login || '|' || numeros || '|' || nb_images from messages where instr(texte, ?) > 0 order by id desc", texte);
    }
}
