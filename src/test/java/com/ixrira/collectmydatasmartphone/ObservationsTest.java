package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import com.ixrira.DecodeurImage;
import com.ixrira.RenduPdf;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Globale;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** E14-E17 in PhoneActivity, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DecodeurImage.class, RenduPdf.class})
public class ObservationsTest {
    @After
    public void fermer() {
        TestServeur.fermer();
    }

    @Test
    public void e14_e17_observationsTextePhotoPriseChoisieAnnoteeSupprimee() throws Exception {
        PhoneActivity a = TestServeur.demarrer(TestServeur.accueil("alice", "alice2024"), "Tournée standard");
        taper(a, R.id.btn_afficher_arborescence);
        observation(a).setText("Sol humide, glissant");
        taper(a, R.id.btn_afficher_arborescence);
        toucher(a, "Bâtiment A");
        toucher(a, "Salle des machines");
        toucher(a, "Pression (bar)");
        assertEquals("Sol humide. glissant|" + Globale.instance().jeton(), ligne(a, "select observations, utilisateur from saisies where id_ensemble = 0"));

        observation(a).setText("Fuite légère");
        photographier(a);

        Uri galerie = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(galerie, new ByteArrayInputStream(jpeg(800, 600)));
        photos(a).getChildAt(0).performLongClick();
        shadowOf(a).receiveResult(demande(a, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(galerie));
        String[] ids = ligne(a, "select photos from saisies where id_element = 1").split("_");
        assertEquals(2, ids.length);
        assertEquals("Fuite légère", ligne(a, "select observations from saisies where id_element = 1"));
        assertEquals(1000, hauteur(a, ids[0]));
        assertEquals(600, hauteur(a, ids[1]));
        TestServeur.attendre(() -> photos(a).getChildCount() == 3);

        photos(a).getChildAt(1).performClick();
        View editeur = contenu(a).getView();
        editeur.findViewById(R.id.bouton_fluo_bleu).performClick();
        View dessin = editeur.findViewById(R.id.drawingView);
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 60, 0));
        assertEquals(1000, ((DrawingView) dessin).bitmap().getHeight());
        taper(a, R.id.h_fleche_monter);
        // The host's canvas draws no pixels, so the saved JPEG equals the original here.
        assertEquals("saisieFrag|-1", contenu(a).getTag() + "|" + ligne(a, "select date_transfert from saisies_photos where id_photo = ?", ids[0]));

        TestServeur.attendre(() -> photos(a).getChildCount() == 3);
        photos(a).getChildAt(2).performClick();
        assertEquals("observationPhotoEditorFrag", contenu(a).getTag());
        taper(a, R.id.h_corbeille);
        assertEquals("saisieFrag|" + ids[0], contenu(a).getTag() + "|" + ligne(a, "select photos from saisies where id_element = 1"));
        TestServeur.attendre(() -> photos(a).getChildCount() == 2);

        EditText texte = observation(a);
        texte.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, texte.getWidth() - 1, 5, 0));
        repondre(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", observation(a).getText().toString());
        assertEquals("||0", ligne(a, "select observations, photos, (select count(*) from saisies_photos where id_photo = ?) from saisies where id_element = 1", ids[0]));
    }

    @Test
    public void e19_instructionsImagePdfEtPdfHttp() throws Exception {
        PhoneActivity a = TestServeur.demarrer(TestServeur.accueil("alice", "alice2024"), "Tournée standard");
        toucher(a, "Bâtiment A");
        toucher(a, "Salle des machines");
        toucher(a, "Pression (bar)");
        taper(a, R.id.h_instructions);
        assertEquals(800, affiche(a).getWidth());
        taper(a, R.id.h_fleche_monter);
        taper(a, R.id.h_fleche_monter);
        taper(a, R.id.h_fleche_monter);
        byte[] pdf = Files.readAllBytes(new File(getClass().getResource("/instruction.pdf").toURI()).toPath());
        File fichier = new File(a.getFilesDir(), "instruction.pdf");
        for (String ensemble : new String[] {"Bâtiment A", "Contrôles"}) {
            assertEquals(ensemble, ((TabletteFragmentLogoCMDWithButtons) contenu(a)).ensemble().nom());
            fichier.delete();
            taper(a, R.id.h_instructions);
            assertEquals(595 * a.getResources().getDisplayMetrics().densityDpi / 72, affiche(a).getWidth());
            assertEquals("Page 1/1", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(pdf, Files.readAllBytes(fichier.toPath()));
            taper(a, R.id.h_fleche_monter);
            toucher(a, "Contrôles");
        }
    }

    /** The picture the instructions screen shows. */
    static Bitmap affiche(Activity a) {
        ViewGroup cadre = contenu(a).getView().findViewById(R.id.bitmap);
        TestServeur.attendre(() -> cadre.getChildCount() > 0);
        return ((BitmapDrawable) ((ImageView) cadre.getChildAt(0)).getDrawable()).getBitmap();
    }

    /** The next activity started for a result with this action, past the permission requests. */
    static Intent demande(Activity a, String action) {
        Intent intent;
        do intent = shadowOf(a).getNextStartedActivityForResult().intent;
        while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The camera button tapped, the camera's file written and returned. */
    static void photographier(PhoneActivity a) throws Exception {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photos(a).getChildAt(0).performClick();
        Intent camera = demande(a, MediaStore.ACTION_IMAGE_CAPTURE);
        Files.write(new File(a.getFilesDir(), "image.jpg").toPath(), jpeg(1600, 1200));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    static byte[] jpeg(int largeur, int hauteur) throws Exception {
        BufferedImage image = new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < largeur; x++)
            for (int y = 0; y < hauteur; y++) image.setRGB(x, y, x * 31 + y * 17);
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", sortie);
        return sortie.toByteArray();
    }

    static int hauteur(PhoneActivity a, String idPhoto) {
        byte[] photo = blob(a, "select photo from saisies_photos where id_photo = ?", idPhoto);
        return BitmapFactory.decodeByteArray(photo, 0, photo.length).getHeight();
    }

    static byte[] blob(PhoneActivity a, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activite(a), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            assertTrue(c.moveToFirst());
            return c.getBlob(0);
        } finally {
            db.close();
        }
    }

    static Fragment contenu(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentById(R.id.tabletteFragmentLayout);
    }

    static void repondre(AlertDialog dialogue, int bouton) {
        dialogue.getButton(bouton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a button of the activity, then what it started has run. */
    static void taper(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText observation(Activity a) {
        return contenu(a).getView().findViewById(R.id.observationEdit);
    }

    static PhotosPreviewerLayout photos(Activity a) {
        return trouver(contenu(a).getView(), PhotosPreviewerLayout.class);
    }

    /** A tap on the row named nom of the tree pane. */
    static void toucher(Activity a, String nom) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView arbre = a.findViewById(R.id.navigationArborescenceListView);
        for (int i = 0; i < arbre.getCount(); i++)
            if (nom.equals(((NavigationArborescenceObject) arbre.getItemAtPosition(i)).description())) {
                arbre.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(nom + " absent de l'arborescence");
    }

    static <T> T trouver(View v, Class<T> classe) {
        if (classe.isInstance(v)) return classe.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = trouver(((ViewGroup) v).getChildAt(i), classe);
                if (t != null) return t;
            }
        return null;
    }

    static String activite(PhoneActivity a) {
        return ((EnsembleRef) a.getIntent().getSerializableExtra("ensembleRefIntent")).activite().sqliteFile();
    }

    /** The first row of a query on the activity base, its columns joined with '|'; null when there is none. */
    static String ligne(PhoneActivity a, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activite(a), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
            return sb.toString();
        } finally {
            db.close();
        }
    }
}
