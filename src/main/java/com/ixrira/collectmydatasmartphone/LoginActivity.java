/*
 * Runs the login screen: a login and password form, an NFC badge read and a forgotten-password
 * request. The form and the badge both feed LoginTask. Online, it logs in through the server;
 * offline, it checks the password against the user saved by an earlier online login, and the badge
 * has no offline path. On success ouvrirAccueil stores the token and company in Globale and starts
 * MainActivity with the user's token, name and service. NFC foreground dispatch is on from
 * onResume to onPause, so tags reach onNewIntent only while this screen is in front.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.LoginFromMobile;
import com.ixrira.noyau.MdpOublieFromMobile;
import com.ixrira.noyau.Utilisateur;

/**
 * Start screen: login/password (online, or offline for a user already known on this device), NFC
 * badge, forgotten password. A success opens MainActivity on top of this screen.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Outcomes of LoginTask.doInBackground, each mapped to a message in onPostExecute.
     */
    private static final int OK = 0;
    private static final int REFUSE = 1;
    private static final int REFUSE_HORS_LIGNE = 2;
    private static final int SERVEUR_INJOIGNABLE = 3;

    private AutoCompleteTextView loginEdit_;
    private EditText passwordEdit_;
    private Button connexionButton_;
    private TextView messageView_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Checked on every start against the build's version code, before the saved login and the
        // user list are read.
        new Configuration(this).checkFirstRun(BuildConfig.VERSION_CODE);

        loginEdit_ = (AutoCompleteTextView) findViewById(R.id.loginEdit);
        passwordEdit_ = (EditText) findViewById(R.id.passwordEdit);
        connexionButton_ = (Button) findViewById(R.id.connexionButton);
        messageView_ = (TextView) findViewById(R.id.loginMessage);

        // Prefills the last login saved by a successful online login; the dropdown offers every
        // login stored on the device.
        loginEdit_.setText(Configuration.getLastLogin(this));
        loginEdit_.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Utilisateur.logins(this)));

        connexionButton_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is trimmed, but the password is sent exactly as typed.
                String login = loginEdit_.getText().toString().trim();
                String password = passwordEdit_.getText().toString();
                new LoginTask(new LoginFromMobile(Configuration.LOGIN_FROM_MOBILE_URL, login, password), login, password).execute();
            }
        });

        findViewById(R.id.mdpOublieButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the trimmed login field; an empty field is sent as it is.
                new MdpOublieTask(loginEdit_.getText().toString().trim()).execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // SINGLE_TOP makes the tag intent come back to this instance through onNewIntent
            // rather than starting a new activity.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null filters and tech lists: every tag comes as ACTION_TAG_DISCOVERED.
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
            adapter.disableForegroundDispatch(this);
    }

    /**
     * Badge login: serial number of the tag plus its NDEF text.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag are ignored.
        if (tag == null)
            return;
        // Reads the NDEF text in the background; the callback then builds a badge login from the
        // serial number in hex and that text.
        TexteNFCReaderTask task = new TexteNFCReaderTask(this);
        task.setNumeroSerieNfc(Chaine.bytesToHex(tag.getId()));
        task.setDoAfterReadingCallBack(new TexteNFCReaderTask.DoAfterReadingCallBack() {
            @Override
            public void perform(String numeroSerie, String texte) {
                LoginFromMobile loginFromMobile = new LoginFromMobile(Configuration.LOGIN_FROM_MOBILE_URL, numeroSerie);
                loginFromMobile.setTexteNfc(texte);
                // A null login and password mark a badge login: offline it ends as
                // SERVEUR_INJOIGNABLE, and a refusal shows the badge message.
                new LoginTask(loginFromMobile, null, null).execute();
            }
        });
        task.execute(tag);
    }

    private void ouvrirAccueil(Utilisateur utilisateur) {
        Globale.instance().setJeton(utilisateur.jeton());
        Globale.instance().setIdSociete(utilisateur.societe());
        // Clears the password so that returning to this screen shows an empty field.
        passwordEdit_.setText("");
        messageView_.setText("");

        // MainActivity is started on top without finishing this activity, so back returns to the
        // login screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Configuration.INTENT_JETON, utilisateur.jeton());
        intent.putExtra(Configuration.INTENT_PRENOM_NOM, utilisateur.prenom() + " " + utilisateur.nom());
        intent.putExtra(Configuration.INTENT_SERVICE, utilisateur.service());
        startActivity(intent);
    }

    /**
     * Online: the server reply OK;jeton;login;nom;prenom;service;droits;societe;sel;mdp_sale_hache
     * fills and saves the user. Offline (login/password only): the user saved by an earlier login.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {
        private LoginFromMobile loginFromMobile_;
        private String login_;
        private String password_;
        private Utilisateur utilisateur_;

        LoginTask(LoginFromMobile loginFromMobile, String login, String password) {
            loginFromMobile_ = loginFromMobile;
            login_ = login;
            password_ = password;
        }

        @Override
        protected void onPreExecute() {
            // The button stays disabled until onPostExecute, so a second form login cannot start
            // in the meantime.
            connexionButton_.setEnabled(false);
            messageView_.setText(R.string.login_connexion_en_cours);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Online, a refusal from send ends as REFUSE with no fallback to the saved user.
            if (Configuration.isOnline()) {
                if (!loginFromMobile_.send())
                    return REFUSE;
                // Line breaks are removed before splitting on ';', so the last field, the salted
                // hash, carries none.
                String[] champs = Chaine.fields(";", loginFromMobile_.reponse().replace("\n", ""));
                // The user is keyed by the login the server returns, which for a badge login is
                // the only source of it.
                utilisateur_ = new Utilisateur(LoginActivity.this, champs[2]);
                utilisateur_.setJeton(champs[1]);
                utilisateur_.setNom(champs[3]);
                utilisateur_.setPrenom(champs[4]);
                utilisateur_.setService(champs[5]);
                utilisateur_.setDroits(Integer.parseInt(champs[6]));
                utilisateur_.setSociete(Long.parseLong(champs[7]));
                utilisateur_.setSel(champs[8]);
                utilisateur_.setMdpSaleHache(champs[9]);
                utilisateur_.save();
                // Stored so the next start prefills this login.
                Configuration.saveLastLogin(LoginActivity.this, champs[2]);
                return OK;
            }
            // An offline badge login stops here, since there is no password to check.
            if (password_ == null)
                return SERVEUR_INJOIGNABLE;
            utilisateur_ = new Utilisateur(LoginActivity.this, login_);
            // The password is lowercased before matchPassword compares it with the saved user. A
            // user never saved on this device fails load and is refused.
            if (utilisateur_.load() && utilisateur_.matchPassword(password_.toLowerCase()))
                return OK;
            return REFUSE_HORS_LIGNE;
        }

        @Override
        protected void onPostExecute(Integer resultat) {
            connexionButton_.setEnabled(true);
            // onPostExecute runs on the UI thread, so it can update the views directly.
            if (resultat == OK)
                ouvrirAccueil(utilisateur_);
            else if (resultat == REFUSE)
                messageView_.setText(password_ == null ? R.string.login_badge_refuse : R.string.login_identifiants_incorrects);
            else if (resultat == REFUSE_HORS_LIGNE)
                messageView_.setText(R.string.login_hors_ligne_refuse);
            else
                messageView_.setText(R.string.login_serveur_injoignable);
        }
    }

    private class MdpOublieTask extends AsyncTask<Void, Void, Boolean> {
        private MdpOublieFromMobile mdpOublieFromMobile_;

        MdpOublieTask(String login) {
            mdpOublieFromMobile_ = new MdpOublieFromMobile(Configuration.MDP_OUBLIE_FROM_MOBILE, login);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mdpOublieFromMobile_.send();
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The error codes are checked only after a failed send.
            if (ok)
                messageView_.setText(R.string.login_mdp_oublie_envoye);
            else if (mdpOublieFromMobile_.errorCode() == MdpOublieFromMobile.ERROR_LOGIN_DOES_NOT_EXIST)
                messageView_.setText(R.string.login_mdp_oublie_login_inconnu);
            else if (mdpOublieFromMobile_.errorCode() == MdpOublieFromMobile.ERROR_MAIL_NOT_SENT)
                messageView_.setText(R.string.login_mdp_oublie_mail_non_envoye);
            else
                messageView_.setText(R.string.login_mdp_oublie_echec);
        }
    }
}
