/*
 * Logs in to get a token, downloads activity 2 and copies it into an ActiviteCache. It checks the
 * cache's version against the server's, then builds instance 77 from the cache. Saving one saisie
 * then moves the progress of ensemble 2 from 0 to 100.
 */
package com.ixrira.noyau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.ixrira.TestServeur;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An activity downloaded from stubs/server, kept in the cache, copied as a new instance and opened. */
@RunWith(RobolectricTestRunner.class)
public class ActiviteCacheTest {
    @Test
    public void theCacheGivesItsVersionAndNewInstancesWhoseProgressFollowsTheSaisies() throws Exception {
        TestServeur.get();
        Context context = RuntimeEnvironment.getApplication();
        // Both folders are created first, because the downloaded copy and the generated instance
        // files are written under them.
        new File(Configuration.basesPath(context)).mkdirs();
        new File(Configuration.basesCachePath(context)).mkdirs();
        LoginFromMobile login = new LoginFromMobile(Configuration.LOGIN_FROM_MOBILE_URL, "alice", "alice2024");
        assertTrue(login.send());
        // The token is the second ';'-separated field of the login reply.
        String jeton = Chaine.fields(";", login.reponse())[1];

        ActiviteCache cache = new ActiviteCache(context, 2, false);
        // An empty cache reports version -1.
        assertEquals(-1, cache.numeroVersion());
        GetActivite getActivite = new GetActivite(Configuration.GET_ACTIVITE_URL, 2, jeton, context);
        getActivite.send();
        // The cache only holds the activity once the download is copied into its sqlFile; from
        // then on its version equals the one the server returns.
        Fichier.copy(getActivite.savePath(), cache.sqlFile());
        assertEquals((long) new GetActiviteVersion(Configuration.GET_ACTIVITE_VERSION, 2, jeton).send(), cache.numeroVersion());

        assertTrue(cache.generateActiviteFromCache(77));
        // The generated file is named <instance>_<activity>, so 77_2 here.
        ActiviteMemoriseeRef activite = ActiviteMemoriseeRef.newInstance(Configuration.basesPath(context) + "/77_2");
        assertEquals(77, activite.instance());
        // Ensemble 2 holds element 3 and element 4, which is optional and so not counted.
        assertEquals(0, activite.avancement(2).pourcentageAvancement());
        assertFalse(activite.avancement(2).allSaisiesDone());
        SaisieRef saisie = new SaisieRef(activite);
        saisie.load(3, SaisieRef.TYPE_ELEMENT);
        saisie.setValeur("Oui");
        // After element 3 is saved, ensemble 2 reaches 100 percent, because element 3 is its only
        // counted element.
        saisie.saveWithTokenAndTime(false);
        assertEquals(100, activite.avancement(2).pourcentageAvancement());
        assertTrue(activite.avancement(2).allSaisiesDone());
    }
}
