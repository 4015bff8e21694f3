/*
 * Shows the name of an ensemble or of an element, with the list of observations recorded for it
 * below the name. newInstance packs both references into the arguments and onCreate reads them
 * back; when the ensemble reference is non-null it takes precedence over the element everywhere.
 * Each reload builds a SaisieRef from the chosen reference and, if the load succeeds, replaces the
 * list view inside observationLayout_. The fragment listens on the default EventBus from onCreate
 * to onDestroy, so a photo deletion or a refresh request reloads the list.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ObservationsFragment extends Fragment {

	private static final String ARG_ELEMENT_REF = "elementRef";
	private static final String ARG_ENSEMBLE_REF = "ensembleRef";
	
	private ElementRef elementRef_;
	private EnsembleRef ensembleRef_; 
	private LinearLayout observationLayout_;
	private ObservationsListeViewCustom observationsListeView_ ;
	
	/**
	 * Either argument may be null; passing an ensemble makes the fragment work on it and ignore
	 * the element.
	 */
	public static ObservationsFragment newInstance(EnsembleRef ensembleRef, ElementRef elementRef) {
	    ObservationsFragment fragment = new ObservationsFragment();
	    Bundle args = new Bundle();
	    args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
	    args.putSerializable(ARG_ELEMENT_REF, elementRef);
	    fragment.setArguments(args);
	    return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	elementRef_ = (ElementRef) getArguments().getSerializable(ARG_ELEMENT_REF);
        	ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
        }
        // A retained instance is not destroyed on a configuration change, so the EventBus
        // registration below lasts the whole life of the fragment instead of being repeated.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onDestroy() {
    	EventBus.getDefault().unregister(this);
    	super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_observations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	observationLayout_ = (LinearLayout)view.findViewById(R.id.observationsLayout);
    	TextView elementOuEnsembleNom = (TextView) view.findViewById(R.id.elementOuEnsembleNom);
    	// One of the two references must be non-null at this point, otherwise nom() is called on
    	// null.
    	elementOuEnsembleNom.setText(isEnsemble()?ensembleRef_.nom():elementRef_.nom());
    	reloadObservations();
    }
    
    protected boolean isEnsemble() {
    	return ensembleRef_ != null;
    }
    
    /**
     * The type constant always matches the reference: TYPE_ENSEMBLE with the ensemble id,
     * TYPE_ELEMENT with the element id. When load returns false the views are not touched, so the
     * previous list stays on screen.
     */
    protected void reloadObservations() {
    	SaisieRef saisieRef;
    	boolean saisieRefLoaded;
    	if(isEnsemble()) {
    		saisieRef = new SaisieRef(ensembleRef_.activite());
    		saisieRefLoaded = saisieRef.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
    	} else {
    		saisieRef = new SaisieRef(elementRef_.activite());
    		saisieRefLoaded = saisieRef.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
    	}
    	if( saisieRefLoaded ) {
    		// Clearing first keeps a single list view in the layout, because loadObservations adds
    		// a new one on each call.
    		observationLayout_.removeAllViews();
    		loadObservations(saisieRef);
    	}
    }
    
    protected void loadObservations(SaisieRef saisieRef) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		observationsListeView_ = new ObservationsListeViewCustom(getActivity(), saisieRef);
		observationsListeView_.setLayoutParams(layoutParams);
		observationLayout_.addView(observationsListeView_);
    }

    /**
     * Subscribers with the default thread mode run on the posting thread, and these handlers touch
     * views, so the events must be posted from the main thread.
     */
    @Subscribe
    public void onEvent(Evenement.SupprimerObservationPhoto event) {
   		// The photo is removed from the stored record before the reload, so the rebuilt list no
   		// longer shows it.
   		supprimerPhoto(event.saisiePhoto_);
   		reloadObservations();
    }
    
    @Subscribe
    public void onEvent(Evenement.RafraichirObservations event) {
   		reloadObservations();
    }
    
    /**
     * Loads the record the same way reloadObservations does, then deletes the photo by its id.
     */
    protected void supprimerPhoto(SaisiePhoto saisiePhoto) {
    	SaisieRef saisieRef;
    	if(isEnsemble()) {
    		saisieRef = new SaisieRef(ensembleRef_.activite());
    		saisieRef.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
    	} else {
    		saisieRef = new SaisieRef(elementRef_.activite());
    		saisieRef.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
    	}
    	saisieRef.supprimerPhoto(saisiePhoto.id());
    }
}
