/*
 * Click handler for a send-message button, tied to either one element or one ensemble. Each click
 * runs doFirst, which subclasses supply, and then doSecond. By default doSecond asks for
 * confirmation in a dialog and, on yes, loads the stored record of that element or ensemble and
 * sends it through SMS. Subclasses may override doSecond to replace the send step.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.SaisieRef;

public abstract class OnClickButtonMessageListener implements View.OnClickListener {

	private Activity context_;
	private ElementRef elementRef_ = null;
	private EnsembleRef ensembleRef_ = null;
	
	/**
	 * Each constructor sets only one of elementRef_ and ensembleRef_; the other stays null.
	 */
	public OnClickButtonMessageListener(Activity context, ElementRef elementRef) {
		elementRef_ = elementRef;
		context_ = context; 
	}
	
	public OnClickButtonMessageListener(Activity context, EnsembleRef ensembleRef) {
		ensembleRef_ = ensembleRef;
		context_ = context; 
	}
	
	@Override
	public void onClick(View v) {
		doFirst();
		doSecond();
	}

	/**
	 * Returns null when neither reference is set, and sendSaisieRef then falls back to the MMS
	 * wording.
	 */
	protected ActiviteMemoriseeRef activite() {
		if( elementRef_ != null )
			return elementRef_.activite();
		if( ensembleRef_ != null )
			return ensembleRef_.activite();
		return null;
	}
	
	protected abstract void doFirst();
	
	protected void doSecond() {
		sendSaisieRef();
	}
	
	/**
	 * The element is checked before the ensemble. Null is returned both when the load fails and
	 * when no reference is set, so callers only need to test for null.
	 */
	private SaisieRef loadSaisie() {
		SaisieRef saisieRef = null;
		boolean saisieRefLoaded = false;
		if( elementRef_ != null ) {
			saisieRef = new SaisieRef(elementRef_.activite());
			saisieRefLoaded = saisieRef.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
		} else if( ensembleRef_ != null ) {
			saisieRef = new SaisieRef(ensembleRef_.activite());
			saisieRefLoaded = saisieRef.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
		}
		return saisieRefLoaded ? saisieRef : null;
	}
	
	protected void sendSaisieRef() {
		//préparation de la boite de dialogue
		AlertDialog alertDialog = new AlertDialog.Builder(context_).create();
		alertDialog.setTitle(context_.getString(R.string.envoi_message_titre));
		
		String destination = context_.getString(R.string.le_mms);
		ActiviteMemoriseeRef activite = activite();
		// The message names the MMS unless the activity's properties ask for alerts by mail; when
		// alerteParMail() is true it names the e-mail instead.
		Boolean alertEmail = (activite != null) ? activite.proprietes().alerteParMail() : false;
		if( alertEmail )
			destination = context_.getString(R.string.l_email);
		
		alertDialog.setMessage(context_.getString(R.string.sur_envoyer_message, destination));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context_.getString(R.string.yes_button),
			new DialogInterface.OnClickListener() {     
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// The record is loaded only when the user confirms, so the data sent reflects
		        	// that moment; if it cannot be loaded, nothing is sent and the dialog closes
		        	// without notice.
		        	SaisieRef saisieRef = loadSaisie();
		        	if( saisieRef != null ) {
		        		// The SMS singleton receives the activity before the send.
		        		SMS.instance().setApp(context_);
		        		SMS.sendSaisieRef(saisieRef);
		        	}
		        }
		    }
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context_.getString(R.string.no_button),
			new DialogInterface.OnClickListener() {     
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        }
		    }
		);
		alertDialog.show();
	} 
}
