/*
 * Waits up to ten seconds for an NFC tag while the inherited spinner is shown. The tag's serial is
 * passed to handleSerialNumber, which compares it with the serial stored on the element the
 * SaisieRef points to, records the outcome and cancels the task. Cancelling interrupts the sleep
 * and routes control to onCancelled, which saves the entry and reports success, or reports a wrong
 * tag. If ten seconds pass with no cancel, onPostExecute shows a failure dialog instead.
 * doInBackground overrides the parent's wait, so arreter plays no part here.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

public class RFIDReader extends ProgressDialogAsyncTask<Void,Void,Boolean> {

    /**
     * One group holding eight NFC technology class names, in the array-of-string-arrays shape that
     * Android tech-list filters use.
     */
    public static final String[][] techList = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    /**
     * Starts false, so a cancel that did not come from a matching serial ends in the wrong-tag
     * dialog.
     */
    private Boolean goodTag = false; // true si le tag est correct, sinon false
    private SaisieRef saisieRef_ = null;

    RFIDReader(Activity activity, SaisieRef saisieRef) {
        super(activity,
                activity.getString(com.ixrira.collectmydatasmartphone_gui.R.string.nfc_reading_in_progress_title),
                activity.getString(com.ixrira.collectmydatasmartphone_gui.R.string.please_approch_nfc_chip));
        saisieRef_ = saisieRef;
    }

    /**
     * The comparison ignores case, so a stored "04A1B2" matches a read "04a1b2". setGoodTag must
     * run before cancel(true) so that onCancelled sees the result. If the task has already
     * finished, cancel has no effect and onCancelled is not called.
     */
    public void handleSerialNumber(String serialNumber){
        ElementRef element = new ElementRef(saisieRef_.activite(), saisieRef_.id_colonne_value());
        String rfidSerialNumber = element.rfidSerialNumber();
        setGoodTag(rfidSerialNumber.toLowerCase().equals(serialNumber.toLowerCase()));
        cancel(true);
    }

    private void setGoodTag(boolean good){
        synchronized(goodTag){
            this.goodTag = good;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // cancel(true) interrupts this sleep, and the empty catch lets the method end at once.
        // Because the task is cancelled, onPostExecute is then skipped.
        try {
            // attendre 10 secondes pour détecter un tag RFID
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        // The returned value is not read by onPostExecute.
        return false;
    }

    @Override
    protected void onCancelled(Boolean result){
        // The spinner is closed first, so that it does not stay above the result dialog.
        dismissProgressDialog();
        // vérifier qu'il s'agit du bon tag, sinon signaler une erreur
        synchronized(goodTag){
            if(goodTag){
                // tag correct: enregistrer la saisie
                saisieRef_.setValeur("OK");
                // A match is stored as the value "OK" through saveWithTokenAndTime, and only then
                // are the confirmation dialog and the events produced.
                saisieRef_.saveWithTokenAndTime();
                // Boîte de dialogue de confirmation
                alertDialog_ = new AlertDialog.Builder(activity_).create();
                alertDialog_.setTitle(com.ixrira.collectmydatasmartphone_gui.R.string.success_title);
                alertDialog_.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog_.setMessage(activity_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.nfc_reading_success_message));
                alertDialog_.show();
                // Rafraîchir l'avancement
                EventBus.getDefault().post(new Evenement.RafraichirAvancement());
                // Afficher la nouvelle valeur saisie
                Long colonneValue = saisieRef_.id_colonne_value();
                // The column value identifies the element whose newly saved value should be shown,
                // so subscribers can update that display.
                EventBus.getDefault().post(new Evenement.AfficherValeurEcran(colonneValue));
            } else{
                // tag INCORRECT
                alertDialog_ = new AlertDialog.Builder(activity_).create();
                alertDialog_.setTitle(activity_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.error_title));
                alertDialog_.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog_.setMessage(activity_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.incorrect_nfc_chip_message));
                alertDialog_.show();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result){
        // The superclass call closes the spinner. This path is reached only when the full ten
        // seconds elapse without a cancel.
        super.onPostExecute(result);
        alertDialog_ = new AlertDialog.Builder(activity_).create();
        alertDialog_.setTitle(com.ixrira.collectmydatasmartphone_gui.R.string.failure_title);
        alertDialog_.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog_.setMessage(activity_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.nfc_chip_reading_failed_message));
        alertDialog_.show();
    }
}
