/*
 * Sends SMS or MMS through the klinker send_message library after a runtime permission check.
 * sendSaisieRef turns a SaisieRef into labelled text lines and adds the first parsed observation's
 * text and photos. It hands the result to sendTextAndBitmaps when there are photos, otherwise to
 * sendText. Both senders only send when isAllowed reports the permissions granted. The static
 * overloads build a fresh MMS for one send, and one of them takes the recipient from the default
 * shared preferences.
 */
package com.ixrira.collectmydatasmartphone;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Observation;
import com.ixrira.noyau.Observations;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

import java.util.ArrayList;

public class MMS {
    public static final String ALERT_SMS = "alert_sms";
    /**
     * Key in the default shared preferences where prefredPhoneNumber finds the recipient number.
     */
    public static final String NUMERO = "numero_telephone_destinataire_sms";
    private Activity activity_;

    private String mmsc_;

    private String proxy_;
    private String port_;
    private String type_;

    /**
     * Request code passed with every permission request that isAllowed raises.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    public MMS(Activity activite) {
        activity_ = activite;
        mmsc_ = "http://mms.free.fr";
        proxy_ = "";
        port_ = "";
    }

    /**
     * Returns true only when both READ_SMS and READ_PHONE_STATE are granted. Each missing
     * permission triggers its own asynchronous request while this call still returns false, so the
     * caller's message is not sent that time.
     */
    protected boolean isAllowed() {
        boolean r = false;
        if (ContextCompat.checkSelfPermission(activity_, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity_,
                    new String[]{Manifest.permission.READ_SMS},
                    REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            r = true;
        }
        // Checked even when READ_SMS was missing, so one call can raise both requests.
        if (ContextCompat.checkSelfPermission(activity_, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity_,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_CODE_ASK_PERMISSIONS);
            r = false;
        }
        return r;
    }

    public String prefredPhoneNumber() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
        // Falls back to an empty string when no number has been stored.
        return sharedPref.getString(NUMERO, "");
    }

    public void sendText(String numero, String texte) {
        // Does nothing when a permission is missing.
        if (isAllowed()) {
            Settings settings = new Settings();
            settings.setUseSystemSending(true);
            Transaction transaction = new Transaction(activity_, settings);
            Message message = new Message(texte, numero);
            transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
        }
    }

    public void sendTextAndBitmaps(String numero, String texte, Bitmap[] bitmaps) {
        if (isAllowed()) {
            Settings settings = new Settings();
            settings.setUseSystemSending(true);
            Transaction transaction = new Transaction(activity_, settings);
            Message message = new Message(texte, numero);
            // Attaching the images is the only difference from sendText.
            message.setImages(bitmaps);
            transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
        }
    }

    public void sendSaisieRef(String numero, SaisieRef saisieRef) {
        ActiviteMemoriseeRef activiteMemoriseeRef = saisieRef.activite();
        String texte = activity_.getString(R.string.sms_activite_label) + activiteMemoriseeRef.nom() + "\n";
        // type 0 : saisie sur un élément, type 1 : saisie sur un ensemble
        if (saisieRef.type() == SaisieRef.TYPE_ELEMENT) {
            ElementRef elementRef = new ElementRef(activiteMemoriseeRef, saisieRef.id_colonne_value());
            texte += activity_.getString(R.string.element_label) + elementRef.nom() + "\n";
            texte += activity_.getString(R.string.input_value_label) + saisieRef.formatedValeur(activity_) + "\n";
        } else if (saisieRef.type() == SaisieRef.TYPE_ENSEMBLE) {
            EnsembleRef ensembleRef = new EnsembleRef(activiteMemoriseeRef, saisieRef.id_colonne_value());
            texte += activity_.getString(R.string.sms_ensemble_label) + ensembleRef.nom() + "\n";
        }

        // Only the first parsed observation is used, and its photos become the message images.
        // Example: one observation with two photos gives a two-bitmap array and an MMS. With no
        // observation or no photos, bitmaps stays null and plain text is sent.
        Observations observations = Observation.parseObservations(activiteMemoriseeRef,
                saisieRef.observation(), saisieRef.photos());
        String observationText = "";
        Bitmap[] bitmaps = null;
        if (observations.size() > 0) {
            Observation observation = observations.get(0);
            observationText = observation.texte();
            ArrayList<SaisiePhoto> photos = observation.photos();
            if (photos.size() > 0) {
                bitmaps = new Bitmap[photos.size()];
                for (int i = 0; i < photos.size(); i ++) {
                    bitmaps[i] = photos.get(i).bitmap();
                }
            }
        }
        // The observation line is added even when its text is empty.
        texte += "Observation : " + observationText + "\n";
        if (bitmaps != null) {
            sendTextAndBitmaps(numero, texte, bitmaps);
        } else {
            sendText(numero, texte);
        }
    }

    /**
     * Builds a one-off MMS for a single send to the given number.
     */
    public static void sendSaisieRef(Activity activity, String numero, SaisieRef saisieRef) {
        MMS mms = new MMS(activity);
        mms.sendSaisieRef(numero, saisieRef);
    }

    /**
     * Sends to the number saved in preferences, which is empty when none was saved.
     */
    public static void sendSaisieRef(Activity activity, SaisieRef saisieRef) {
        MMS mms = new MMS(activity);
        sendSaisieRef(activity, mms.prefredPhoneNumber(), saisieRef);
    }
}
