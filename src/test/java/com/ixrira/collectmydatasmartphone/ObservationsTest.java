/*
 * Covers observations and instructions in PhoneActivity. Observation text and photos are entered
 * on a screen, stored in the activity's SQLite base, then annotated, deleted and cleared.
 * Instructions are shown either as an image or as a rendered pdf. Camera and gallery results are
 * simulated: the test writes a JPEG file or registers a content stream, then delivers the result
 * to the activity. The DecodeurImage and RenduPdf shadows handle image decoding and pdf rendering,
 * and database checks go through requete and blob, which open the base named in the activity's
 * intent read-only.
 */
package com.ixrira.collectmydatasmartphone;

import static com.ixrira.collectmydatasmartphone.EcranGraphiqueTest.vues;
import static com.ixrira.collectmydatasmartphone.NavigationTest.bouton;
import static com.ixrira.collectmydatasmartphone.NavigationTest.ecran;
import static com.ixrira.collectmydatasmartphone.NavigationTest.taper;
import static com.ixrira.collectmydatasmartphone.SaisieTypesTest.requete;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** E14-E17 and E19 in PhoneActivity, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DecodeurImage.class, RenduPdf.class})
public class ObservationsTest {
    // Fresh TestServeur process state around every test.
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    @Test
    public void e14_e17_observationsTextePhotoPriseChoisieAnnoteeSupprimee() throws Exception {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        // The tree is hidden while the observation is typed on the root ensemble's screen, and
        // shown again afterwards. The observation therefore belongs to that ensemble, id_ensemble
        // 0.
        bouton(a, R.id.btn_afficher_arborescence);
        observation(a).setText("Sol humide, glissant");
        bouton(a, R.id.btn_afficher_arborescence);
        taper(a, "Bâtiment A", "Salle des machines", "Pression (bar)");
        // Tapping into the tree leaves the screen and saves the observation. The stored text has
        // its comma turned into a period, and utilisateur equals the current jeton, giving 1.
        assertEquals("Sol humide. glissant|1", requete(a, "select observations || '|' || (utilisateur = ?) from saisies where id_ensemble = 0", Globale.instance().jeton()));

        observation(a).setText("Fuite légère");
        // The camera photo is 1600x1200 and is stored 1000 pixels high. The gallery photo is
        // 800x600 and keeps its 600, as the height assertions below show.
        photographier(a);
        Uri galerie = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(galerie, new ByteArrayInputStream(jpeg(800, 600)));
        // A long click on child 0, the camera button, opens a chooser instead of the camera. The
        // result returns the gallery uri registered above.
        photos(a).getChildAt(0).performLongClick();
        shadowOf(a).receiveResult(demande(a, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(galerie));
        // The photos column holds the photo ids joined by '_', in the order the photos were added.
        String[] ids = requete(a, "select photos from saisies where id_element = 1").split("_");
        assertEquals(2, ids.length);
        assertEquals("Fuite légère", requete(a, "select observations from saisies where id_element = 1"));
        assertEquals(1000, hauteur(a, ids[0]));
        assertEquals(600, hauteur(a, ids[1]));

        miniature(a, 1);
        View editeur = ecran(a).getView();
        editeur.findViewById(R.id.bouton_fluo_bleu).performClick();
        DrawingView dessin = editeur.findViewById(R.id.drawingView);
        // A blue-highlighter stroke from (10,10) to (80,60). The editor's bitmap has the stored
        // photo's height of 1000.
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dessin.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 80, 60, 0));
        assertEquals(1000, dessin.bitmap().getHeight());
        bouton(a, R.id.h_fleche_monter);
        // The host's canvas draws no pixels, so the saved JPEG equals the original here.
        assertEquals("saisieFrag|-1", ecran(a).getTag() + "|" + requete(a, "select date_transfert from saisies_photos where id_photo = ?", ids[0]));

        // Child 2 is the second photo, since child 0 is the camera button.
        miniature(a, 2);
        assertEquals("observationPhotoEditorFrag", ecran(a).getTag());
        bouton(a, R.id.h_corbeille);
        // The bin deletes the open photo and returns to the saisie screen; the photos column keeps
        // only the first id.
        assertEquals("saisieFrag|" + ids[0], ecran(a).getTag() + "|" + requete(a, "select photos from saisies where id_element = 1"));
        // The camera button plus the one remaining thumbnail.
        TestServeur.attendre(() -> photos(a).getChildCount() == 2);

        EditText texte = observation(a);
        // An ACTION_UP at the field's right edge (width - 1) hits its clear icon, which asks for
        // confirmation in a dialog.
        texte.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, texte.getWidth() - 1, 5, 0));
        repondre(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", observation(a).getText().toString());
        // Confirming empties both the text and the photos column, and also removes the remaining
        // photo's row from saisies_photos (count 0).
        assertEquals("||0", requete(a, "select observations || '|' || photos || '|' || (select count(*) from saisies_photos where id_photo = ?) from saisies where id_element = 1", ids[0]));
    }

    @Test
    public void e19_instructionsImagePdfEtPdfHttp() throws Exception {
        PhoneActivity a = TestServeur.activite("Tournée standard");
        taper(a, "Bâtiment A", "Salle des machines", "Pression (bar)");
        bouton(a, R.id.h_instructions);
        // On the pressure element the instruction is an image, shown at its 800-pixel width.
        assertEquals(800, affiche(a).getWidth());
        bouton(a, R.id.h_fleche_monter);
        // The three ups leave, in turn, the instructions, the element and "Salle des machines",
        // ending on "Bâtiment A".
        bouton(a, R.id.h_fleche_monter);
        bouton(a, R.id.h_fleche_monter);
        assertEquals("Bâtiment A", ((TabletteFragmentLogoCMDWithButtons) ecran(a)).ensemble().nom());
        pdfAffiche(a);
        taper(a, "Contrôles");
        // The pdf check runs twice, first on "Bâtiment A" and then on "Contrôles".
        pdfAffiche(a);
    }

    /** Instructions tapped on a screen whose instruction is the sample pdf (in the base or at the server's address): written, then shown. */
    static void pdfAffiche(PhoneActivity a) throws Exception {
        // The file is deleted first, so the byte comparison below proves this tap wrote it.
        File fichier = new File(a.getFilesDir(), "instruction.pdf");
        fichier.delete();
        bouton(a, R.id.h_instructions);
        // The page is 595 points wide and is rendered at screen density, so width = 595 ×
        // densityDpi / 72 with integer division; at 160 dpi that is 95200 / 72 = 1322.
        assertEquals(595 * a.getResources().getDisplayMetrics().densityDpi / 72, affiche(a).getWidth());
        assertEquals("Page 1/1", ShadowToast.getTextOfLatestToast());
        // The written file must equal the instruction.pdf test resource byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(ObservationsTest.class.getResource("/instruction.pdf").toURI()).toPath()), Files.readAllBytes(fichier.toPath()));
        bouton(a, R.id.h_fleche_monter);
    }

    /** The picture the instructions screen shows. */
    static Bitmap affiche(PhoneActivity a) {
        ViewGroup cadre = ecran(a).getView().findViewById(R.id.bitmap);
        // The image view is added asynchronously, so this waits until the frame has a child.
        TestServeur.attendre(() -> cadre.getChildCount() > 0);
        return ((BitmapDrawable) ((ImageView) cadre.getChildAt(0)).getDrawable()).getBitmap();
    }

    /** The next activity started for a result with this action, past the permission requests. */
    static Intent demande(Activity a, String action) {
        Intent intent;
        // Discards started-for-result intents until one has the action, which skips the permission
        // requests. If none matches, the loop runs out of intents and the test fails.
        do intent = shadowOf(a).getNextStartedActivityForResult().intent;
        while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The camera button tapped, the camera's file written and returned. */
    static void photographier(PhoneActivity a) throws Exception {
        // Permission is granted first, so the tap leads to the camera request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photos(a).getChildAt(0).performClick();
        Intent camera = demande(a, MediaStore.ACTION_IMAGE_CAPTURE);
        // The activity reads the camera output from image.jpg in its files dir. That file is
        // written here before the result is delivered with a null intent.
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
        // Decodes the stored blob only to read its pixel height.
        return BitmapFactory.decodeByteArray(photo, 0, photo.length).getHeight();
    }

    static byte[] blob(PhoneActivity a, String sql, String... args) {
        // The base path comes from the EnsembleRef in the activity's intent. It is opened
        // read-only and closed after the query.
        String base = ((EnsembleRef) a.getIntent().getSerializableExtra("ensembleRefIntent")).activite().sqliteFile();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(base, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            // Fails the test when no row matches, where requete would return null.
            assertTrue(c.moveToFirst());
            return c.getBlob(0);
        } finally {
            db.close();
        }
    }

    static void repondre(AlertDialog dialogue, int bouton) {
        dialogue.getButton(bouton).performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText observation(PhoneActivity a) {
        // Idles first, so any pending screen change is done before the field is looked up.
        ShadowLooper.idleMainLooper();
        return ecran(a).getView().findViewById(R.id.observationEdit);
    }

    static PhotosPreviewerLayout photos(PhoneActivity a) {
        ShadowLooper.idleMainLooper();
        // The first PhotosPreviewerLayout in the current screen's view.
        return vues(ecran(a).getView(), PhotosPreviewerLayout.class).get(0);
    }

    /** A tap on the i-th thumbnail (0 is the camera button) once the thumbnails are drawn. */
    static void miniature(PhoneActivity a, int i) {
        // Child i exists only once there are more than i children.
        TestServeur.attendre(() -> photos(a).getChildCount() > i);
        photos(a).getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }
}
