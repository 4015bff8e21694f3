package com.ixrira.collectmydatasmartphone;

import android.content.Intent;
import android.os.Bundle;

import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.EnsembleRef;

/**
 * Fragment d'accueil qui demarre {@link PhoneActivity} pour une activite memorisee.
 * Use the {@link AccueilFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AccueilFragment extends BaseAccueilFragment {
	
	/**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * Reçoit le jeton de connexion en parametre
     * @return A new instance of fragment AccueilFragment.
     */
    public static AccueilFragment newInstance(String jeton) {
    	// The token goes into the arguments under "jeton", which the framework keeps when it
    	// recreates the fragment.
    	AccueilFragment fragment = new AccueilFragment();
        Bundle args = new Bundle();
        args.putString("jeton", jeton);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public AccueilFragment() {
        // Required empty public constructor
    }
	
	@Override
	protected void demarrerNewIntent(ActiviteMemoriseeRef activiteDemarrableRef) {
		Intent intent = new Intent(getActivity(), PhoneActivity.class);		
	
		// PhoneActivity must read this extra under the key "ensembleRefIntent".
		EnsembleRef ensembleRref = new EnsembleRef(activiteDemarrableRef, 0L);
		intent.putExtra("ensembleRefIntent", ensembleRref);
		startActivity(intent);
	}
	
	
}
