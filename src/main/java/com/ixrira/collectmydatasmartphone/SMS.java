/*
 * Turns a saved entry (SaisieRef) into an alert and sends it, either through an email app started
 * by an intent or through a SendMessage network call run on a background thread, with raw
 * SmsManager helpers alongside. A SaisieEnregistree event enters at onEvent, sendAlerteWithIntent
 * decides whether an alert is due, and sendSaisieRef builds the text, writes any signature or
 * photos to files exposed through FileProvider, and picks the channel. There is one instance,
 * created lazily, which subscribes to the default EventBus when it is constructed. setApp must be
 * called before any method that uses app_, which serves as the Context for strings, permissions,
 * intents and file URIs.
 */
package com.ixrira.collectmydatasmartphone;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Fichier;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.Observation;
import com.ixrira.noyau.Observations;
import com.ixrira.noyau.SaisieImage;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;
import com.ixrira.noyau.SendMessage;
import com.ixrira.noyau.Temps;
import com.ixrira.noyau.Utilisateur;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SMS {
	public static final String ALERT_SMS = "alert_sms";
	public static final String NUMERO = "numero_telephone_destinataire_sms";
	private boolean enable_ = true;
	/**
	 * Created on the first call to instance(), never replaced afterwards.
	 */
	private static SMS instance_ = null;
	/**
	 * Null until setApp runs; every string lookup, permission check, startActivity and
	 * FileProvider call goes through it.
	 */
	private Activity app_;

    private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * The subscription starts here, so events are delivered only once instance() has been called
	 * at least once.
	 */
	private SMS(){EventBus.getDefault().register(this);}

	public void setApp(Activity app){app_ = app;}

	public static SMS instance(){
		if(instance_ == null) instance_ = new SMS();
        return instance_;
    }

    /**
     * On API 23 and above, SEND_SMS is a runtime permission. Below that it is granted at install,
     * so nothing is requested. The user's answer comes back to the activity with request code 1.
     */
    public void requestPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (app_.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
                Log.d("permission", "permission denied to SEND_SMS - requesting it");
                String[] permissions = {Manifest.permission.SEND_SMS};
                app_.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * divideMessage splits the text into SMS-sized parts, and sendMultipartTextMessage sends them
     * as one concatenated message. With null sent and delivery intents, no status is reported
     * back.
     */
    protected void sendLongMessage(String to, String message){
	    SmsManager smsManager = SmsManager.getDefault();
        // send long length sms
        java.util.ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(
                to,     // addr to which message to be sent
                null,   // Smsc - null means use default smsc
                parts,  // multiparts of single message is added together
                null,   // Sent intents
                null    // Delivery Intents
        );
    }

    /**
     * An empty recipient is skipped silently. This is the single-part variant and needs no
     * instance.
     */
    protected static void send(String to, String message){
        if(!to.equals("")){
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(to, null, message, null, null);
            Log.i("SMS", "SMS sent");
        }
    }

    /**
     * On API 23 and above without the permission, the message is dropped with no log.
     * requestPermission has to have been granted earlier for anything to be sent.
     */
    protected void checkAndSend(String to, String message){
	    if (Build.VERSION.SDK_INT >= 23) {
	        if (app_.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                sendLongMessage(to,message);
            }
	    } else{
	        sendLongMessage(to,message);
        }
    }

	/**
	 * The recipient string goes through Chaine.fields with ";" to fill EXTRA_EMAIL. The
	 * message/rfc822 type steers the system toward mail apps. If none is installed, the exception
	 * is only logged.
	 */
	public void sendEmailWithIntent(String to, String message, String subject){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, Chaine.fields(";", to));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        Log.i("SMS", "envoi email vers "+to);
		try {
			app_.startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
			Log.i("eMail","Application mail non trouvée");
			ex.printStackTrace();
		}
	}
	
	public void sendSMSWithIntent(String to, String message){
		// The smsto: URI opens a messaging app with the number and body prefilled. There is no
		// catch here, so a missing app throws to the caller.
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+to));
		smsIntent.putExtra("sms_body", message);
		Log.i("SMS", "envoi sms vers "+to);
		app_.startActivity(smsIntent);
	}

    @Subscribe
    public void onEvent(Evenement.SaisieEnregistree evenement){
        sendAlerteWithIntent(evenement.saisie_);
    }

    /**
     * Sends only when the element's envoiSms flag is set and the recipient string is non-empty. An
     * out-of-range entry is sent only if it is an element entry. An in-range entry is sent only
     * when the activity uses consignation. For example, an in-range element entry in an activity
     * without consignation sends nothing. The recipient is the email address when alerteParMail is
     * set, otherwise the SMS numbers.
     */
    public void sendAlerteWithIntent(SaisieRef saisie) {
	    if(saisie!=null){
            // récupérer l'activité correspondante à la saisie
            ActiviteMemoriseeRef activite = saisie.activite();
            // Recherche l'élément correspondant à la saisie
            ElementRef element = new ElementRef(activite, saisie.id_colonne_value());
            // n'envoyer l'alerte que si la PROPRIETE est activée pour l'élément
            if (element.envoiSms()) {
                // préparer le texte du SMS et le numéro de téléphone
                String destinataire = (activite.proprietes().alerteParMail())?activite.adresseEnvoiEmail():activite.numerosEnvoiSms();
                if (saisie.isHorsGamme()) {
                    // si c'est un élément, envoyer si une adresse de destinataire est définie
                    if ((saisie.type() == SaisieRef.TYPE_ELEMENT) && !destinataire.equals(""))
                        sendSaisieRef(destinataire, saisie);
                } else { // saisie dans la gamme
                    // si c'est une consignation, envoyer si une adresse de destinataire est définie
                    boolean consignation = activite.proprietes().consignation();
                    if (consignation && !destinataire.equals("")) {
                        sendSaisieRef(destinataire, saisie);
                    }
                }
            }
        }
    }

	/**
	 * Same text as messageSaisie; the out-of-range case adds nothing of its own.
	 */
	protected String messageSaisieHorsGamme(Context context, SaisieRef saisie){
		return messageSaisie(context, saisie);
	}
	
	/**
	 * Only TYPE_ELEMENT builds text; any other type returns "". The lines are, in order: activity,
	 * agent (when a user matches the current token), element name, value (if present), lockout
	 * type (under consignation), and the observation label, always present and followed by the
	 * observation or nothing.
	 */
	protected String messageSaisie(Context context, SaisieRef saisie){
		String message = "";
        String token = Globale.instance().jeton();
        Utilisateur utilisateur = Utilisateur.findWithToken(context,token);
        ActiviteMemoriseeRef activite = saisie.activite();
        boolean consignation = activite.proprietes().consignation();
		switch(saisie.type()){
		case SaisieRef.TYPE_ELEMENT: // élément
			long id = saisie.id_colonne_value();
			ElementRef element = new ElementRef(activite, id);
			String nom = element.nom();
            message = context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_activite_label)+activite.nom()+"\n"
                    +(utilisateur!=null?context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_agent_label)+utilisateur.prenom()+" "+utilisateur.nom()+"\n":"")
					+context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.element_label)+nom+"\n"
					+(saisie.yaValeur()?context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.input_value_label)+saisie.formatedValeur(context)+"\n":"")
                    +(consignation?context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.lockout_type_label)+element.typeConsignationString(context)+"\n":"")
					+context.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_observation_label)+(saisie.yaObservation()?saisie.observation():"");
			break;
		}
		return message;
	}
	
	/**
	 * Same text as messageSaisie; the consigned case adds nothing of its own.
	 */
	protected String messageSaisieConsignee(Context context, SaisieRef saisie){
		return messageSaisie(context, saisie);
	}
		
	public void loadPreferences(){
		PreferenceManager.getDefaultSharedPreferences(app_.getBaseContext());
        // enable_ is reset to true on every call, whatever the preferences hold.
        enable_ = true;
	}

    // enregistrer le fichier et renvoyer son Uri
    private Uri writeFileToProvider(String path, byte[]data){
        // Returns null when writing fails, and callers then leave that file out of the
        // attachments. getUriForFile needs the path to sit under a location configured for this
        // authority, and only IOException is caught here.
        Uri contentUri = null;
        try {
            Fichier.writeFile(path, data);
            File file = new File(path);
            contentUri = FileProvider.getUriForFile(app_, "com.ixrira.collectmydatasmartphone.fileprovider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentUri;
    }

	/**
	 * The message grows line by line: activity, optional agent, then type-specific lines, date,
	 * and observation. For an image element, the entry's value is read as the id of a signature
	 * image. If it does not parse as a number, the text still shows the signature label, but
	 * nothing is attached.
	 */
	public void sendSaisieRef(String destinataire, SaisieRef saisie) {
        ActiviteMemoriseeRef activite = saisie.activite();
		String message = app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_activite_label)+activite.nom()+"\n";
        String token = Globale.instance().jeton();
        Utilisateur utilisateur = Utilisateur.findWithToken(app_, token);
		if(utilisateur!=null)
            message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_agent_label)+utilisateur.prenom()+" "+utilisateur.nom()+"\n";
        // Recherche l'élément ou l'ensemble correspondant à la saisie
        boolean showSignature = false;
        // -1 is only a placeholder; it is read only when showSignature has been set.
        long signatureId = -1;
        switch(saisie.type()){
            case SaisieRef.TYPE_ELEMENT: // élément
                ElementRef element = new ElementRef(activite, saisie.id_colonne_value());
                message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.element_label)+element.nom()+"\n";
                String valeur;
                if (element.type() == ElementRef.TYPE_IMAGE) { // signature
                    valeur = app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_signature_label);
                    try {
                        signatureId = Long.parseLong(saisie.valeur());
                        showSignature = true;
                    } catch(NumberFormatException e){
                        e.printStackTrace();
                    }
                } else{
                    valeur = saisie.formatedValeur(app_);
                }
                message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.input_value_label)+valeur+"\n";
                boolean consignation = activite.proprietes().consignation();
                message += (consignation?app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.lockout_type_label)+element.typeConsignationString(app_)+"\n":"");
                break;
            case SaisieRef.TYPE_ENSEMBLE: // ensemble
                EnsembleRef ensemble = new EnsembleRef(activite, saisie.id_colonne_value());
                message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_ensemble_label)+ensemble.nom()+"\n";
                break;
            // Other entry types add no line of their own and keep only the shared lines.
            default:
                break;
        }
        // The date line is left out when Temps.date yields null.
        Date dateSaisie = Temps.date(saisie.dateSaisie());
        if(dateSaisie!=null){
            String dateString = Temps.format(dateSaisie);
            message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.input_date_label)+dateString+"\n";
        }

        // Only the first parsed observation supplies the text and photos; any later ones are
        // ignored.
        Observations observations = Observation.parseObservations(activite, saisie.observation(), saisie.photos());
        String observationText = "";
        ArrayList<SaisiePhoto> photos = null;
        if(observations.size()>0){
            Observation observation = observations.get(0);
            observationText = observation.texte();
            photos = observation.photos();
        }
        // Two lists are filled in parallel: raw bytes for the network send and content URIs for
        // email. Bytes are added even when the file write fails, so the lists can differ in
        // length.
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        ArrayList<byte[]> photosData = new ArrayList<>();
        if(showSignature){
            // récupérer la signature pour l'envoyer par mail ou par internet
            SaisieImage image = new SaisieImage(activite, signatureId);
            image.loadImage();
            byte photoData[] = image.data();
            photosData.add(photoData);
            // enregistrer le fichier
            String path = activite.photosInstanceFolder(app_)+"/signature_"+signatureId+".jpg";
            Uri contentUri = writeFileToProvider(path, photoData);
            if(contentUri!=null)
                uris.add(contentUri);
        }
        if(photos!=null){
            for(int i=0; i<photos.size(); i++) {
                SaisiePhoto photo = photos.get(i);
                photo.loadPhoto();
                byte photoData[] = photo.data();
                photosData.add(photoData);
                long id = photo.id();
                // écrire le fichier
                String path = activite.photosInstanceFolder(app_) + "/" + id + ".jpg";
                Uri contentUri = writeFileToProvider(path, photoData);
                if(contentUri!=null)
                    uris.add(contentUri);
            }
        }
        message += app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_observation_label)+observationText+"\n";
        boolean modeIntent = activite.proprietes().alerteParMail();
        // The choice depends on URIs, not bytes. If every file write failed, email goes out
        // without attachments and the network path sends text only, even though photo bytes were
        // collected.
        if (uris.size()>0){
            // Ajouter les images jointes à l'email ou au MMS
            if(modeIntent)
                sendTextAndPhotosWithEmailIntent(destinataire, message, app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_message_cmd), uris);
            else
                sendMessage(destinataire, message, photosData);
        } else{
            // Envoyer un email ou un SMS sans image jointe
            if(modeIntent)
                sendEmailWithIntent(destinataire, message, app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_message_cmd));
            else
                sendMessage(destinataire, message);
        }
	}

    /**
     * The SendMessage request is built on the caller's thread from the current token. With no
     * token it stays null, and run does nothing.
     */
    protected class SendMessageThread extends Thread{
        SendMessage sendMessage_ = null;
        public SendMessageThread(String destinataire, String message, ArrayList<byte[]>photosData){
            String token = Globale.instance().jeton();
            if(token!=null)
                sendMessage_ = new SendMessage(com.ixrira.noyau.Configuration.SEND_MESSAGE, token, destinataire, message, photosData);
        }

        private void showToastMessage(boolean success){
            // Toasts must be shown from the main thread, so the work is posted to a Handler on the
            // main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final String text;
            if(success)
                text = app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_message_sent_successfully);
            else
                text = app_.getString(com.ixrira.collectmydatasmartphone_gui.R.string.sms_message_sending_fails);
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app_, text, Toast.LENGTH_LONG).show();
                }
            };
            mainHandler.post(myRunnable);
        }

        /**
         * Retries every five seconds with no upper limit until send returns true. The failure
         * toast appears only after the first failure. For example, two failures and then a success
         * give one failure toast, two waits and one success toast. An interrupt during the sleep
         * is only printed, and the loop goes on.
         */
        public void run(){
            if(sendMessage_!=null){
                // tenter d'envoyer le MMS jusqu'à ce que cela réussisse
                boolean succes = false;
                int nbTentatives = 0;
                while(!succes){
                    succes = sendMessage_.send();
                    // essayer d'envoyer le MMS à nouveau au bout de 5 secondes
                    if(!succes) {
                        if(nbTentatives == 0) {
                            showToastMessage(false);
                        }
                        Log.i("MMS", "tentative d'envoi MMS dans 5 secondes");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    nbTentatives++;
                }
                // afficher un message de confirmation une fois le message envoyé
                showToastMessage(true);
            }
        }
    }

    public void sendMessage(String to, String message, ArrayList<byte[]> photosData){
        // Each call starts its own thread, so concurrent sends run independently, in no set order.
        new SendMessageThread(to, message, photosData).start();
    }

    public void sendMessage(String to, String message){
        // An empty list means the request carries text only.
        sendMessage(to, message, new ArrayList<byte[]>());
    }

    /**
     * EXTRA_STREAM carries the content URIs, and FLAG_GRANT_READ_URI_PERMISSION lets the receiving
     * mail app read the FileProvider files. A missing mail app is only logged.
     */
    public void sendTextAndPhotosWithEmailIntent(String to, String text, String subject, ArrayList<Uri> photos){
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Chaine.fields(";", to));
        emailIntent.setType("image/*");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        emailIntent.putExtra(Intent.EXTRA_STREAM, photos);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i("Email","envoi email vers "+to);
        try {
            app_.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.i("eMail", "application mail non trouvée");
            ex.printStackTrace();
        }
    }

    /**
     * The recipient goes in the "address" extra. There is no catch, so a missing app throws to the
     * caller.
     */
    public void sendTextAndPhotosWithMMSIntent(String to, String text, ArrayList<Uri> photos){
        Intent mmsIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mmsIntent.putExtra("address", to);
        mmsIntent.setType("image/*");
        mmsIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        mmsIntent.putExtra(Intent.EXTRA_STREAM, photos);
        mmsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i("MMS","envoi mms vers "+to);
        app_.startActivity(mmsIntent);
    }

    /**
     * Picks the recipient with the same rule as sendAlerteWithIntent, but skips its envoiSms,
     * range, consignation and empty-recipient checks. It relies on the singleton already having
     * its activity set.
     */
    public static void sendSaisieRef(SaisieRef saisie){
        ActiviteMemoriseeRef activite = saisie.activite();
        boolean modeIntent = activite.proprietes().alerteParMail();
        String destinataire = (modeIntent)?activite.adresseEnvoiEmail():activite.numerosEnvoiSms();
        instance().sendSaisieRef(destinataire, saisie);
    }

}
