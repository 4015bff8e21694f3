/*
 * Shows the tree navigation list for one activity and moves through it. The starting set arrives
 * in the arguments. The adapter is built and filled on first view creation or restored from saved
 * state, and each resume replaces it if the activity changed, then jumps to ensembleRef_. Clicking
 * a set row goes to that set, or to its parent when it is the current set; clicking an element row
 * marks the element current and opens SaisieActivity. gotoEnsemble opens
 * NavigationGraphiqueActivity for sets with graphical presentation, and leaves the list unchanged
 * unless deplierWhenShowNavigationGraphique returns true.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.OrganisationActivite;

import org.greenrobot.eventbus.EventBus;

public class NavigationArborescenceFragment extends Fragment {
	/**
	 * Bundle keys for the starting set and for the saved adapter.
	 */
	protected static final String ARG_ENSEMBLE_REF = "ensembleRef";
	protected static final String ARG_ADAPTER = "adapter";

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Les attributs...
	//
	// /////////////////////////////////////////////////////////////////////////////////////

	protected EnsembleRef ensembleRef_;
	/**
	 * Created in onViewCreated or replaced in procOnResume; methods that use it directly assume
	 * the view already exists.
	 */
	protected NavigationArborescenceAdapter navigationArborescenceAdapter_;
	protected ListView listView_;

	public NavigationArborescenceFragment() {

	}

	/**
	 * Puts the set in the arguments so it survives recreation; onCreate reads it back.
	 */
	public static NavigationArborescenceFragment newInstance(EnsembleRef ensembleRef) {
		NavigationArborescenceFragment navigationArborescenceFragment = null;
		navigationArborescenceFragment = new NavigationArborescenceFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
		navigationArborescenceFragment.setArguments(args);

		return navigationArborescenceFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
		}
		// Retaining the instance keeps ensembleRef_ and the adapter across configuration changes.
		setRetainInstance(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_navigation_arborescence, container, false);
	}

	/**
	 * An adapter for a different activity is replaced by a fresh, empty one; gotoEnsemble below
	 * fills it, and it runs whether or not the adapter was replaced.
	 */
	protected void procOnResume(){
		if (navigationArborescenceAdapter_ != null) {
			if (navigationArborescenceAdapter_.activiteMemoriseeRef().id_activite() != ensembleRef_.activite().id_activite()) {
				navigationArborescenceAdapter_ = new NavigationArborescenceAdapter(getActivity(), ensembleRef_.activite());
				listView_.setAdapter(navigationArborescenceAdapter_);
			}

			setValeurDisplayed();
		}

		gotoEnsemble(ensembleRef_.id());
	}

	@Override
	public void onResume() {
		super.onResume();
		procOnResume();
	}

	public void setEnsembleRef(EnsembleRef ensembleRef){
		ensembleRef_ = ensembleRef;
	}

	/**
	 * The element is made current before the saisie screen opens, so on return its row is
	 * highlighted, and the list is rebuilt if its parent set changed.
	 */
	protected void showSaisie(ElementRef elementRef) {
		navigationArborescenceAdapter_.setElementCourant(elementRef.idElement());

		Intent intentSaisie = new Intent(getActivity(), SaisieActivity.class);
		intentSaisie.putExtra("elementRefIntent", elementRef);
		startActivity(intentSaisie);
	}

	protected void showEnsembleGraphique(EnsembleRef aEnsembleRef) {
		Intent intentGraphique = new Intent(getActivity(), NavigationGraphiqueActivity.class);
		intentGraphique.putExtra("ensembleRefIntent", aEnsembleRef);
		startActivity(intentGraphique);
	}

	/**
	 * Empty here; subclasses may override it.
	 */
	protected void showEnsembleGenerique(EnsembleRef aEnsembleRef) {
	}

	/**
	 * The base list hides values; subclasses may override this to show them.
	 */
	protected void setValeurDisplayed() {
		navigationArborescenceAdapter_.setValeurDisplayed(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// Champs composites (element + ensemble) de navigation en mode arborescence
		listView_ = (ListView) view.findViewById(R.id.navigationArborescenceListView);

		// After a restore the adapter comes back from the bundle with its rows; otherwise it
		// starts at set 0, its initial current set.
		if (savedInstanceState != null) {
			navigationArborescenceAdapter_ = (NavigationArborescenceAdapter) savedInstanceState.getSerializable(ARG_ADAPTER);
		}
		else {
			navigationArborescenceAdapter_ = new NavigationArborescenceAdapter(getActivity(), ensembleRef_.activite());
			navigationArborescenceAdapter_.fillEnsembleCourant();
			setValeurDisplayed();
		}

		listView_.setAdapter(navigationArborescenceAdapter_);

		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
			{
				// position is a visible position; getItem skips the hidden rows.
				NavigationArborescenceObject navItem = navigationArborescenceAdapter_.getItem(position);
				if (navItem.type() == NavigationArborescenceObject.TYPE_ENSEMBLE)
				{
					long id = navItem.id();
					EnsembleRef ensembleRef = ensembleRefCourant();
					// Clicking the current set, unless its id is 0, goes up to its parent.
					if (navItem.id() == ensembleRef.id() && ensembleRef.id() != 0)			// C'est l'ensemble courant ?
					{
						OrganisationActivite organisationActivite = new OrganisationActivite(ensembleRef.activite());
						organisationActivite.loadEnsemble(ensembleRef.id());
						long idParent = organisationActivite.idParent();
						gotoEnsemble(idParent);
						return;
					}
					gotoEnsemble(id);

				}
				else if (navItem.type() == NavigationArborescenceObject.TYPE_ELEMENT)
				{
					long id = navItem.id();
					ElementRef elementRef = new ElementRef(ensembleRef_.activite(), id);

					showSaisie(elementRef);
				}
			}
		});
	}

	/**
	 * If the set cannot be loaded, no screen opens but the list still moves to it; for a graphical
	 * set whose hook returns false, ensembleRef_ and the list stay unchanged.
	 */
	public void gotoEnsemble(long idEnsemble)
	{
		OrganisationActivite organisationActivite = new OrganisationActivite(ensembleRef_.activite());
		if (organisationActivite.loadEnsemble(idEnsemble)) {
			boolean ensmbleModeGraphique = organisationActivite.isPresentationGraphique();

			EnsembleRef nouvelEnsembleRef = new EnsembleRef(this.ensembleRef_.activite(), idEnsemble);

			if (ensmbleModeGraphique) {
				showEnsembleGraphique(nouvelEnsembleRef);

				if (!deplierWhenShowNavigationGraphique())
					return;
			}
			else {
				showEnsembleGenerique(nouvelEnsembleRef);
			}
		}

		// ensembleRef_ follows the list so a later resume returns here.
		ensembleRef_ = new EnsembleRef(this.ensembleRef_.activite(), idEnsemble);

		// La vue...
		navigationArborescenceAdapter_.effacer();				// Garantit que les taille et position seront réinitialisés
		navigationArborescenceAdapter_.setEnsembleCourant(idEnsemble);
		navigationArborescenceAdapter_.fillEnsembleCourant();	// Rafraichir l'adapter...

		// Refraichir la fenêtre du menu principal (nombre d'observations...)
		EventBus.getDefault().post(new Evenement.RafraichirObservationsBadge());
		EventBus.getDefault().post(new Evenement.UpdateInstructionButtonVisibility());
	}

	/**
	 * Hook: returning true also unfolds the set in the list after the graphical screen opens.
	 */
	protected boolean deplierWhenShowNavigationGraphique() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The adapter is Serializable, so it goes into the saved state together with its rows.
		savedInstanceState.putSerializable(ARG_ADAPTER, navigationArborescenceAdapter_);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Gestion de l'EnsembleRef produit par la sensibilité et les actions de l'utilisateur
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	public EnsembleRef ensembleRefCourant() {
		EnsembleRef ensembleRefRetour = null;

		if (ensembleRef_ != null && navigationArborescenceAdapter_ != null)
			ensembleRefRetour = new EnsembleRef(ensembleRef_.activite(),
					navigationArborescenceAdapter_.getEnsembleCourant());

		return ensembleRefRetour;
	}

	public Long idElementCourant() {
		if (navigationArborescenceAdapter_ != null)
			return navigationArborescenceAdapter_.getIdElementCourant();
		return null;
	}

	/**
	 * Goes up one level only when the set loads and its parent id is not negative.
	 */
	public void monter() {
		EnsembleRef ensembleRef = ensembleRefCourant();
		OrganisationActivite organisationActivite = new OrganisationActivite(ensembleRef.activite());
		if (organisationActivite.loadEnsemble(ensembleRef.id())) {
			long idParent = organisationActivite.idParent();
			if (idParent >= 0) {
				gotoEnsemble(idParent);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// AIDES VISUELLES...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	public void update() {
		navigationArborescenceAdapter_.update();
	}
}
