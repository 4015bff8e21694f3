/*
 * Robolectric tests that open screens directly from an Intent carrying one serializable extra: the
 * navigation list, the graphic screen, the entry screen, observations with photos and the photo
 * editor. activite() logs alice in, turns the background transfer off, starts "Tournée standard"
 * and returns its base. ouvrir builds a screen with one extra, and trouver searches a view tree
 * for an icon or a text. Every check reads the activity's local SQLite file through
 * TestServeur.locale.
 */
package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.SaisiePhoto;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** G1: the screens that nothing in the phone flow starts, each opened from an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class EcransTest {
    @Before
    @After
    public void nouveauProcessus() throws ReflectiveOperationException {
        TestServeur.nouveauProcessus();
    }

    @Test
    public void g1NavigationGraphiqueEtSaisie() {
        ActiviteMemoriseeRef activite = activite();
        // Ensemble 0 is the root list, titled with the activity's name.
        Activity liste = ouvrir(MainNavigationActivity.class, "ensembleRefIntent", new EnsembleRef(activite, 0)).get();
        assertEquals("Tournée standard", ((TextView) liste.findViewById(R.id.actionBarTitre)).getText().toString());
        TestServeur.taper(liste, "Tableau de bord");
        Intent graphique = shadowOf(liste).getNextStartedActivity();
        // Tapping "Tableau de bord" must pass ensemble 3 to the graphic screen.
        assertEquals(3, ((EnsembleRef) graphique.getSerializableExtra("ensembleRefIntent")).id());
        Activity ecran = Robolectric.buildActivity(NavigationGraphiqueActivity.class, graphique).setup().get();
        // The Long 18L selects the icon of element 18 rather than a text.
        trouver(ecran.findViewById(R.id.navigationGraphiqueLayout), 18L).performClick();
        ActivityController<SaisieActivity> saisie = Robolectric.buildActivity(SaisieActivity.class, shadowOf(ecran).getNextStartedActivity()).setup();
        assertTrue(((TextView) saisie.get().findViewById(R.id.saisieElementNom)).getText().toString().startsWith("Température"));
        ((EditText) saisie.get().findViewById(R.id.valeurSaisieEditText)).setText("22");
        // Pausing the entry screen must save the typed value to the local base.
        saisie.pause();
        assertEquals("22", TestServeur.locale(activite.sqliteFile(), "select valeur from saisies where id_element = 18"));
    }

    @Test
    public void g1ObservationAvecPhotoRetouchee() throws Exception {
        ActiviteMemoriseeRef activite = activite();
        Activity observations = ouvrir(ObservationsActivity.class, "elementRefIntent", new ElementRef(activite, 1)).get();
        assertEquals("Pression (bar)", observations.getTitle().toString());
        observations.findViewById(R.id.add).performClick();
        ActivityController<ObservationSaisieActivity> saisie = Robolectric.buildActivity(ObservationSaisieActivity.class, shadowOf(observations).getNextStartedActivity()).setup();
        ((EditText) saisie.get().findViewById(R.id.observationSaisieEditText)).setText("Fuite au joint");
        // photoAdd starts an external capture. The test writes image.jpg into filesDir itself,
        // then returns RESULT_OK for that request.
        saisie.get().findViewById(R.id.photoAdd).performClick();
        // Robolectric's canvas draws no pixels: a noisy photo makes the saved edit differ from the original all the same.
        int[] bruit = new Random(1).ints(400 * 300).map(c -> c | 0xFF000000).toArray();
        try (FileOutputStream photo = new FileOutputStream(saisie.get().getFilesDir() + "/image.jpg")) {
            Bitmap.createBitmap(bruit, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(saisie.get()).receiveResult(shadowOf(saisie.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
        saisie.get().findViewById(R.id.observation_saisie_valider).performClick();
        assertTrue(TestServeur.locale(activite.sqliteFile(), "select observations from saisies where id_element = 1").contains("Fuite au joint"));
        // The largest id_photo is the photo just added, which the editor opens later.
        long idPhoto = Long.parseLong(TestServeur.locale(activite.sqliteFile(), "select max(id_photo) from saisies_photos"));

        Activity liste = ouvrir(ObservationsActivity.class, "elementRefIntent", new ElementRef(activite, 1)).get();
        ViewGroup ligne = (ViewGroup) trouver(liste.findViewById(R.id.observationsLayout), "Fuite au joint").getParent();
        assertEquals(2, ((PhotosPreviewerLayout) ligne.getChildAt(1)).getChildCount()); // its take-photo button and the photo

        // a last observation with photos and no text: two photos taken before the first one's thumbnail is made
        // show once each, and the observation is listed again with them
        liste.findViewById(R.id.add).performClick();
        ActivityController<ObservationSaisieActivity> photos = Robolectric.buildActivity(ObservationSaisieActivity.class, shadowOf(liste).getNextStartedActivity()).setup();
        // Both captures are requested and answered before the held-back work runs, so the
        // thumbnails are made after the second photo arrives.
        TestServeur.retenues(() -> {
            for (int i = 0; i < 2; i++) {
                photos.get().findViewById(R.id.photoAdd).performClick();
                shadowOf(photos.get()).receiveResult(shadowOf(photos.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
            }
        }).forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Three children: the take-photo button and the two photos, each shown once.
        assertEquals(3, EcranGraphiqueTest.vues(photos.get().getWindow().getDecorView(), PhotosPreviewerLayout.class).get(0).getChildCount());
        photos.get().findViewById(R.id.observation_saisie_valider).performClick();
        ViewGroup lignes = (ViewGroup) ((ViewGroup) ouvrir(ObservationsActivity.class, "elementRefIntent", new ElementRef(activite, 1)).get().findViewById(R.id.observationsLayout)).getChildAt(0);
        assertEquals(3, lignes.getChildCount()); // the element's own observation, "Fuite au joint", the photos
        // Thumbnails load asynchronously, so the test waits until the photo row holds its button
        // and both photos.
        TestServeur.attendre(() -> ((PhotosPreviewerLayout) ((ViewGroup) lignes.getChildAt(2)).getChildAt(1)).getChildCount() == 3);

        SaisiePhoto saisiePhoto = new SaisiePhoto(activite, idPhoto);
        ActivityController<ObservationPhotoEditorActivity> editeur = ouvrir(ObservationPhotoEditorActivity.class, "saisiePhotoIntent", saisiePhoto);
        View dessin = editeur.get().findViewById(R.id.drawingView);
        // Since ACTION_DOWN=0, ACTION_UP=1 and ACTION_MOVE=2, the touches fall at (20,20), then
        // (80,60), then (50,40), drawing one stroke.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            dessin.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 20 + 30 * action, 20 + 20 * action, 0));
        // Pausing the editor saves the edited photo.
        editeur.pause();
        // The comparison yields "1" only when the saved photo differs from photo_originale.
        assertEquals("1", TestServeur.locale(activite.sqliteFile(), "select photo <> photo_originale from saisies_photos where id_photo = " + idPhoto));
    }

    /**
     * alice turns the background transfer off (a transfer running during the photo edit writes the
     * photo back as it was) and starts "Tournée standard" from the home screen: its base.
     */
    private static ActiviteMemoriseeRef activite() {
        // accueil turns the login result into the intent that opens MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestServeur.accueil(TestServeur.connexion("alice", "alice2024"))).setup().get();
        DrawerTest.filDeLEau(main).performClick();
        TestServeur.activite(main, "Tournée standard");
        return Globale.instance().currentActiviteMemorisee();
    }

    private static <T extends Activity> ActivityController<T> ouvrir(Class<T> ecran, String extra, Serializable valeur) {
        // setup runs create, start and resume; idling the main looper then runs what those posted.
        ActivityController<T> c = Robolectric.buildActivity(ecran, new Intent().putExtra(extra, valeur)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The view under v that is the icon of element idElement (a Long) or the text texte (a String). */
    private static View trouver(View v, Object cle) {
        // cle must be a Long to match an element id, because an Integer never equals a Long. The
        // first match in parent-before-children order wins.
        if (v instanceof IconeEcranGraphiqueView && cle.equals(((IconeEcranGraphiqueView) v).organisationActivite().idElement())
            || v instanceof TextView && cle.equals(((TextView) v).getText().toString()))
            return v;
        // The loop stops at once for views that are not groups; null means nothing under v
        // matched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View trouve = trouver(((ViewGroup) v).getChildAt(i), cle);
            if (trouve != null) return trouve;
        }
        return null;
    }
}
