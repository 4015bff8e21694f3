/*
 * Subclass of BaseObservationsListeViewCustom for the observations of one SaisieRef. Its only
 * change is to open ObservationSaisieActivity on a chosen observation, passing the record and the
 * index under the keys "saisieRefIntent" and "indexObservationIntent".
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.Intent;

import com.ixrira.noyau.SaisieRef;

public class ObservationsListeViewCustom extends BaseObservationsListeViewCustom {

	public ObservationsListeViewCustom(Context context, SaisieRef saisie) {
		super(context, saisie);
	}

	@Override
	public void showObservation(int iObservation) {
		 Intent intent = new Intent(getContext(), ObservationSaisieActivity.class);
	        // passe la saisieRef en extra de l'intent 
			intent.putExtra("saisieRefIntent", saisie_);
			intent.putExtra("indexObservationIntent", iObservation);
			getContext().startActivity(intent);
	}
}
