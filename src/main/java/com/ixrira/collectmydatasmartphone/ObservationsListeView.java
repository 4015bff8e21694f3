/*
 * A height-capped list of the observations of one SaisieRef, filled by an ObservationsAdapter.
 * Tapping a row opens ObservationSaisieActivity on that observation.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixrira.noyau.SaisieRef;

public class ObservationsListeView extends ListViewMaxHeight {

	private SaisieRef saisie_;
	
	public ObservationsListeView(Context context, SaisieRef saisie) {
		super(context);
		saisie_ = saisie;

		//instanciation du ListView
		setAdapter(new ObservationsAdapter(context, saisie_));

        this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) { 
				// position is the zero-based row index and is passed on as the observation index.
				showObservation(position);
			}
		});
    }

	/**
	 * Sends the record and the index as extras under "saisieRefIntent" and
	 * "indexObservationIntent".
	 */
	public void showObservation(int iObservation) {
	    Intent intent = new Intent(getContext(), ObservationSaisieActivity.class);
        // passe la saisieRef en extra de l'intent 
		intent.putExtra("saisieRefIntent", saisie_);
		intent.putExtra("indexObservationIntent", iObservation);
		getContext().startActivity(intent);
	}
}
