/*
 * Enters a value for each element type through PhoneActivity and reads the stored saisies back
 * from the activity's SQLite base. The types covered are numbers, states, counters, text, stock,
 * lists, dates and times, drawings, RFID and NFC tags, GPS and barcodes, along with the rejected
 * cases. Background transfer is switched off before each test, so saisie reads every stored value
 * as "value|101". The helpers etat and requete are also used by NavigationTest and
 * ObservationsTest.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.NavigationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Globale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** E5 (every element type), E9-E13, E25: saisies through PhoneActivity, read back from the activity base. */
@RunWith(RobolectricTestRunner.class)
public class SaisieTypesTest {
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        // Fresh TestServeur process state around every test.
        TestServeur.nouveauProcessus();
    }

    /** Fil de l'eau off, so that saisies stay "not transferred". */
    @Before
    public void sansTransfertAuFilDeLEau() {
        // Clears both the stored preference and the Globale flag, and stops any running background
        // transfer, so no saisie is sent during the test.
        PreferencesGlobales.setTransfertFilEau(RuntimeEnvironment.getApplication(), false);
        Globale.setTranfertFilEau(false);
        Globale.instance().stopBackgroundTransfer();
    }

    static String requete(PhoneActivity a, String sql, String... args) {
        String base = ((EnsembleRef) a.getIntent().getSerializableExtra("ensembleRefIntent")).activite().sqliteFile();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(base, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns the first column of the first row as text, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** "valeur|abc": a = utilisateur is the jeton, b = transfered, c = date_saisie is set; null when there is no saisie. */
    static String saisie(PhoneActivity a, long idElement) {
        // For example, a pressure of 3.5 saved by the current user and not yet transferred reads
        // "3.5|101".
        return requete(a, "select valeur || '|' || (utilisateur = ?) || transfered || (date_saisie > 20240101000000) from saisies where id_element = ?",
            Globale.instance().jeton(), "" + idElement);
    }

    static void etat(PhoneActivity a, String... etats) {
        ListView l = a.findViewById(R.id.etatsSaisieListView);
        for (String e : etats)
            for (int i = 0; i < l.getAdapter().getCount(); i++)
                if (e.equals(l.getAdapter().getItem(i))) l.performItemClick(null, i, i);
    }

    static void saisir(PhoneActivity a, int id, String texte) {
        ((EditText) a.findViewById(id)).setText(texte);
    }

    /** Taps the button of the saisie screen that reads this text. */
    static void boutonTexte(PhoneActivity a, int texte) {
        for (Button b : EcranGraphiqueTest.vues(ecran(a).getView(), Button.class))
            if (b.getText().toString().equals(a.getString(texte))) b.performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent tag(String action, byte... id) {
        // The tag id goes in EXTRA_ID, which the activity reads in onNewIntent.
        return new Intent(action).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** The BarcodeCaptureActivity that the tap started returns this code as it does. */
    static void codeBarre(PhoneActivity a, String code) {
        ShadowActivity.IntentForResult demande = shadowOf(a).getNextStartedActivityForResult();
        // Checks that the tap started BarcodeCaptureActivity, then delivers a SUCCESS result with
        // the Barcode under "Barcode" directly to onActivityResult.
        assertEquals(BarcodeCaptureActivity.class.getName(), demande.intent.getComponent().getClassName());
        Barcode b = new Barcode();
        b.displayValue = code;
        a.onActivityResult(demande.requestCode, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", b));
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        // Returns the latest dialog's message as a String, or "null" if it has none.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void e5e25_valeurEtatsCompteurTexteStatiqueStockListeDateHeure() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Bâtiment A", "Salle des machines", "Pression (bar)");
        // The allowed range is shown under the element's name.
        assertEquals("Pression (bar)\n(entre 1.0 et 5.0)", texte(a, R.id.saisieElementNom));
        saisir(a, R.id.valeurSaisieEditText, "3.5");
        bouton(a, R.id.h_fleche_droite);
        // Progress rises as saisies are saved: 4% after the first one, 15% after four, and 35% at
        // the end.
        assertEquals("4%", texte(a, R.id.actionBarPourcentage));
        etat(a, "Moyen");
        bouton(a, R.id.h_fleche_droite);
        // Two states chosen on one element are stored comma-joined, as "Fuite,Vibration".
        etat(a, "Fuite", "Vibration");
        bouton(a, R.id.h_fleche_droite);
        // The counter's three fields, 12, 34 and 56, are stored concatenated as 123456.
        CompteurHoraire1Edit compteur = EcranGraphiqueTest.vues(ecran(a).getView(), CompteurHoraire1Edit.class).get(0);
        compteur.heureEdit().setText("12");
        compteur.minuteEdit().setText("34");
        // 0..59: a 5 typed before the 6 gives 56, kept
        compteur.secondeEdit().setText("6");
        compteur.secondeEdit().getText().insert(0, "5");
        bouton(a, R.id.h_fleche_droite);
        assertEquals("15%", texte(a, R.id.actionBarPourcentage));

        taper(a, "Commentaire");
        saisir(a, R.id.texteSaisieEditText, "RAS");
        bouton(a, R.id.h_fleche_droite);
        assertEquals("Porter les EPI avant d'entrer", texte(a, R.id.info_element_statique_textview));
        bouton(a, R.id.h_fleche_droite);
        taper(a, "Stock filtres");
        saisir(a, R.id.valeurSaisieEditText, "10");
        saisir(a, R.id.dec_inc, "3");
        // Stock starts at 10 with a step of 3; minus, plus, minus gives 10 - 3 + 3 - 3 = 7.
        bouton(a, R.id.bouton_moins);
        bouton(a, R.id.bouton_plus);
        bouton(a, R.id.bouton_moins);
        assertEquals("7", texte(a, R.id.valeurSaisieEditText));
        bouton(a, R.id.h_fleche_droite);
        // The typed list value is saved when the tree tap moves to the next element.
        saisir(a, R.id.selectSaisieAutoCompleteTextView, "Martin");
        taper(a, "Date contrôle");
        bouton(a, R.id.dateSaisieTextView);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month, so month 2 is displayed as 03.
        date.updateDate(2026, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2026-03-15", texte(a, R.id.dateSaisieTextView));
        taper(a, "Heure contrôle");
        bouton(a, R.id.dateSaisieTextView);
        TimePickerDialog heure = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours and minutes are shown zero-padded to two digits.
        heure.updateTime(9, 5);
        heure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("09:05", texte(a, R.id.dateSaisieTextView));
        bouton(a, R.id.h_fleche_monter);

        // Pairs of element id and expected value, checked two entries at a time.
        String[] attendu = {"1", "3.5", "2", "Moyen", "3", "Fuite,Vibration", "4", "123456", "5", "RAS", "9", "7", "10", "Martin", "16", "2026-03-15", "17", "09:05"};
        for (int i = 0; i < attendu.length; i += 2)
            assertEquals(attendu[i + 1] + "|101", saisie(a, Long.parseLong(attendu[i])));
        // Element 6 receives no saisie in this walk.
        assertNull(saisie(a, 6));
        assertEquals("35%", texte(a, R.id.actionBarPourcentage));
    }

    @Test
    public void e5e6e9e10e11e12e13_dessinRfidSautGpsCodesBarresNfc() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Bâtiment A", "Contrôles", "Signature");
        // A stroke on the signature pad saves value 1, and the stored image starts with the JPEG
        // marker FFD8.
        DrawingView dessin = ecran(a).getView().findViewById(R.id.drawingView);
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 80, 0));
        bouton(a, R.id.h_fleche_droite);
        assertEquals("1|101", saisie(a, 7));
        assertEquals("1", requete(a, "select count(*) from saisies_images where id_saisie_image = 1 and hex(substr(image, 1, 2)) = 'FFD8'"));

        assertEquals("Badge armoire", texte(a, R.id.saisieElementNom));
        boutonTexte(a, R.string.lecture_rfid);
        // The tag is delivered as a new intent, as on discovery. The saisie is written
        // asynchronously, so the test waits for it.
        a.onNewIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3));
        TestServeur.attendre(() -> saisie(a, 8) != null);
        // A matching tag stores OK.
        assertEquals("OK|101", saisie(a, 8));
        TestServeur.attendre(() -> message().equals(a.getString(R.string.nfc_reading_success_message)));

        taper(a, "Fuite détectée ?");
        // "Non" on this element jumps over the next one to "Code lu"; the skipped element 12 gets
        // an empty value.
        etat(a, "Non");
        bouton(a, R.id.h_fleche_droite);
        assertEquals("Code lu", texte(a, R.id.saisieElementNom));
        assertEquals("Non|101", saisie(a, 11));
        assertEquals("|101", saisie(a, 12));

        taper(a, "Position");
        Location l = new Location("gps");
        l.setLatitude(45.5);
        l.setLongitude(6.25);
        // The location is given directly to the activity and stored as "latitude,longitude".
        a.onLocationChanged(l);
        bouton(a, R.id.h_fleche_droite);
        assertEquals("45.5,6.25|101", saisie(a, 12));

        assertEquals("Étiquette", texte(a, R.id.saisieElementNom));
        // a search scan cancelled first does not turn the next scan into a search
        bouton(a, R.id.rechercherImage);
        a.onActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode, CommonStatusCodes.CANCELED, null);
        boutonTexte(a, R.string.control_barcode);
        // The expected code matches and stores OK, with a success dialog.
        codeBarre(a, "3760123456789");
        assertEquals("OK|101", saisie(a, 13));
        assertEquals(a.getString(R.string.lecture_code_barre_succes_message), message());
        taper(a, "Code lu");
        // A code-reading element stores the scanned text and shows it on the screen.
        bouton(a, R.id.bouton_releve_code_barre);
        codeBarre(a, "ABC-123");
        assertEquals("ABC-123|101", saisie(a, 14));
        assertEquals("ABC-123", texte(a, R.id.info_element_statique_textview));

        taper(a, "Tag NFC");
        bouton(a, R.id.bouton_releve_texte_nfc);
        Bundle ndef = new Bundle();
        // A mock tag with tech 6, the NDEF technology, and the extras the Ndef class reads from
        // it, holding one text record.
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("fr", "Armoire 12")));
        ndef.putInt("ndefmaxlength", 100);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 1);
        Tag t = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {ndef}, 0);
        a.onNewIntent(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, (byte) 1, (byte) 2, (byte) 3, (byte) 4).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, t));
        TestServeur.attendre(() -> "Armoire 12|101".equals(saisie(a, 15)));
        assertEquals("Armoire 12", texte(a, R.id.info_element_statique_textview));

        // A tag scanned outside an RFID element opens the ensemble the tag identifies.
        a.onNewIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x0D));
        ShadowLooper.idleMainLooper();
        assertEquals("Local technique", texte(a, R.id.ensembleNom));
        // A scan from the search button opens the element that carries that code.
        bouton(a, R.id.rechercherImage);
        codeBarre(a, "3760123456789");
        assertEquals("Étiquette", texte(a, R.id.saisieElementNom));
    }

    @Test
    public void e5e9e11_horsGammeValeurHorsListeMauvaisTagMauvaisCode() {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Bâtiment A", "Salle des machines", "Pression (bar)");
        saisir(a, R.id.valeurSaisieEditText, "9");
        // An out-of-range value is shown in red but is still stored when the screen is left.
        assertEquals(Color.RED, ((EditText) a.findViewById(R.id.valeurSaisieEditText)).getCurrentTextColor());
        bouton(a, R.id.h_fleche_monter);
        assertEquals("9|101", saisie(a, 1));

        taper(a, "Bâtiment A", "Contrôles", "Technicien");
        saisir(a, R.id.selectSaisieAutoCompleteTextView, "Dupond");
        // A value outside the list sets an error on the enclosing TextInputLayout, and nothing is
        // stored.
        assertEquals("Saisie non valide", ((TextInputLayout) a.findViewById(R.id.selectSaisieAutoCompleteTextView).getParent().getParent()).getError());
        bouton(a, R.id.h_fleche_droite);
        assertNull(saisie(a, 10));

        taper(a, "Badge armoire");
        boutonTexte(a, R.string.lecture_rfid);
        a.onNewIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        // A wrong tag gives an error dialog and stores no saisie.
        TestServeur.attendre(() -> message().equals(a.getString(R.string.incorrect_nfc_chip_message)));
        assertNull(saisie(a, 8));

        taper(a, "Étiquette");
        boutonTexte(a, R.string.control_barcode);
        codeBarre(a, "0000000000000");
        // A wrong code gives an error message and stores no saisie.
        assertEquals(a.getString(R.string.bar_code_incorrect), message());
        assertNull(saisie(a, 13));
    }
}
