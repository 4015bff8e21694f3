/*
 * Runs the app's request classes against the server that TestServeur.get returns. A login with a
 * wrong password fails and a right one succeeds. The test then downloads activity 1, opens it and
 * saves element 1 locally. It transfers that saisie and finally reads the server's own database
 * through serveur.db() to find it.
 */
package com.ixrira.noyau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ixrira.TestServeur;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The app's own request classes against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
    @Test
    public void aLoginThenAnActivityDownloadedOpenedAndASaisieSentThatTheServerHolds() throws Exception {
        StubServer serveur = TestServeur.get();
        Context context = RuntimeEnvironment.getApplication();
        new File(Configuration.basesPath(context)).mkdirs();
        // A wrong password makes send return false rather than throw.
        assertFalse(new LoginFromMobile(Configuration.LOGIN_FROM_MOBILE_URL, "alice", "mauvais").send());
        LoginFromMobile login = new LoginFromMobile(Configuration.LOGIN_FROM_MOBILE_URL, "alice", "alice2024");
        assertTrue(login.send());
        // Fields split on ';'; the second is the token and the fourth holds Martin for this
        // account.
        String[] champs = Chaine.fields(";", login.reponse());
        assertEquals("Martin", champs[3]);
        // The token goes into Globale before the transfer, whose call below takes only the three
        // URLs.
        Globale.instance().setJeton(champs[1]);

        GetActivite getActivite = new GetActivite(Configuration.GET_ACTIVITE_URL, 1, champs[1], context);
        getActivite.send();
        // The downloaded file at savePath is opened directly as the activity.
        ActiviteMemoriseeRef activite = ActiviteMemoriseeRef.newInstance(getActivite.savePath());
        assertEquals("Tournée standard", activite.nom());
        SaisieRef saisie = new SaisieRef(activite);
        saisie.load(1, SaisieRef.TYPE_ELEMENT);
        saisie.setValeur("3");
        // The saisie is saved locally first, then transfer sends it and returns true.
        saisie.saveWithTokenAndTime(false);
        assertTrue(saisie.transfer(Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL));

        // Queried on the server side, so the check does not depend on what the app reports; the
        // login column should name the user who logged in.
        PreparedStatement requete = serveur.db().prepareStatement("select valeur, login from saisies where instance = ? and id_element = 1");
        requete.setLong(1, activite.instance());
        ResultSet r = requete.executeQuery();
        // At least one row must exist for this instance and element 1.
        assertTrue(r.next());
        assertEquals("3", r.getString(1));
        assertEquals("alice", r.getString(2));
    }
}
