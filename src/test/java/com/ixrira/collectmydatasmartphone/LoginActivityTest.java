package com.ixrira.collectmydatasmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;
import com.ixrira.TestServeur;
import com.ixrira.collectmydatasmartphone_gui.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1-A5: the launcher, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void aWrongPasswordStaysOnTheLoginScreenAndSaysSo() {
        LoginActivity login = TestServeur.connexion("alice", "mauvais");
        assertNull(TestServeur.accueil(login));
        assertEquals(login.getString(R.string.login_identifiants_incorrects), ((TextView) login.findViewById(R.id.loginMessage)).getText().toString());
    }

    @Test
    public void theRightPasswordOpensTheHomeScreenWithTheUser() {
        Intent accueil = TestServeur.accueil(TestServeur.connexion("alice", "alice2024"));
        assertEquals(MainActivity.class.getName(), accueil.getComponent().getClassName());
        assertEquals("Alice Martin", accueil.getStringExtra("prenomNomIntent"));
    }
}
