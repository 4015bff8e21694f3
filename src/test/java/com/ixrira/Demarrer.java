/*
 * Drives the app through TestServeur helpers and saves each screen reached as a PNG. It captures a
 * screen by drawing the activity's decor view into a bitmap.
 */
package com.ixrira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.ixrira.collectmydatasmartphone.LoginActivity;
import com.ixrira.collectmydatasmartphone.MainActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the manifest's launcher under Robolectric, the host here, against
 * the server of -Dcollectmydata.url (stubs/server started here when it is not set). Writes
 * target/ecran.png; with -Dlogin and -Dpassword it logs in and writes target/accueil.png; with
 * -Dactivite it then starts that activity, taps the tree's rows named in -Dlignes (comma-separated)
 * and writes target/activite.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Demarrer {
    @Test
    public void demarrer() throws Exception {
        // Without collectmydata.url, TestServeur.get() is called before any activity is built.
        if (System.getProperty("collectmydata.url") == null)
            TestServeur.get();
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ixrira.collectmydatasmartphone_gui");
        // A LoginActivity is built only to reach a PackageManager. get(0) takes the first launcher
        // match and throws if there is none.
        String classe = Robolectric.buildActivity(LoginActivity.class).get().getPackageManager()
                .queryIntentActivities(lanceur, 0).get(0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is laid out before photo() measures it.
        Activity ecran = Robolectric.buildActivity(Class.forName(classe).asSubclass(Activity.class)).setup().get();
        photo(ecran, "target/ecran.png");
        // The instanceof test skips login when the launcher is not the login screen. Without
        // -Dlogin, only ecran.png is written.
        if (System.getProperty("login") != null && ecran instanceof LoginActivity) {
            LoginActivity login = TestServeur.connexion((LoginActivity) ecran, System.getProperty("login"), System.getProperty("password"));
            Intent accueil = TestServeur.accueil(login);
            // With no home Intent, the login activity itself is drawn to accueil.png instead.
            if (accueil != null) {
                Activity main = Robolectric.buildActivity(Class.forName(accueil.getComponent().getClassName()).asSubclass(Activity.class), accueil).setup().get();
                // attendre is given a condition that turns true 5 s of wall time later, since fin
                // is now + 5000.
                long fin = System.currentTimeMillis() + 5000;
                TestServeur.attendre(() -> System.currentTimeMillis() > fin);
                photo(main, "target/accueil.png");
                if (System.getProperty("activite") != null) {
                    Activity activite = TestServeur.activite((MainActivity) main, System.getProperty("activite"));
                    // For example, -Dlignes=A,,B taps A then B; empty entries, including those
                    // from the default "", are skipped.
                    for (String ligne : System.getProperty("lignes", "").split(","))
                        if (!ligne.isEmpty()) TestServeur.taper(activite, ligne);
                    photo(activite, "target/activite.png");
                }
            } else {
                photo(login, "target/accueil.png");
            }
        }
    }

    private static void photo(Activity activity, String chemin) throws Exception {
        View vue = activity.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, so the activity must be laid out first.
        // Native graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(vue.getWidth(), vue.getHeight(), Bitmap.Config.ARGB_8888);
        vue.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(chemin)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the activity class and the output path, so each capture can be found after the
        // run.
        System.out.println("Écran " + activity.getClass().getSimpleName() + " : " + chemin);
    }
}
