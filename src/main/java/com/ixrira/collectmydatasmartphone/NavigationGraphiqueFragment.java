package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.OptionOrganisationActivites;
import com.ixrira.noyau.OrganisationActivite;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment de navigation graphique
 * L'ensemble doit etre specifie pour que le fragment s'initialise.
 */
public class NavigationGraphiqueFragment extends Fragment
{
	/**
	 * Argument key under which newInstance stores the set.
	 */
	protected static final String ARG_ENSEMBLE = "ensemble";

	protected TextView nomEnsembleView_;

	protected OrganisationActivite organisationActivite_;

	/** L'ensemble correspondant au fragment */
	protected EnsembleRef ensemble_;

	/** Description de l'écran */
	protected EcranGraphiqueView ecranGraphiqueView;

	private ImageView fleche_monter_;

	private ImageView fleche_droite_;

	private ImageView instructions_;

	private ImageView observation_;


	public void observation()
	{
		showEnsembleSaisie(ensemble_);
	}

	/**
	 * Renvoyer l'ensemble associé à ce fragment
	 * @return EnsembleRef
	 */
	public EnsembleRef ensemble()
	{
		return ensemble_;
	}


	private View.OnClickListener onClickFlecheMonter_
	= new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			monter();
		}
	};

	private View.OnClickListener onClickInstructions_
	= new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
		instruction();
		}
	};


	public void valider()
	{

	}

	private View.OnClickListener onClickFlecheDroite_
	= new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			suivant();
		}
	};

	private View.OnClickListener onClickObservation_
	= new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			observation();
		}
	};

	private boolean yaInstruction_ = false;

	/**
	 * True only when the set has instruction text, whether or not the instructions image is shown.
	 */
	public boolean yaInstruction()
	{
		return yaInstruction_;
	}

	/**
	 *L'EnsembleRef doit absolument être specifie
	 *
	 * @return A new instance of fragment NavigationGraphiqueFragment.
	 */
	public static NavigationGraphiqueFragment newInstance( EnsembleRef ensembleRef)
	{
		final NavigationGraphiqueFragment fragment = new NavigationGraphiqueFragment();

		Bundle args = new Bundle();
		// The set travels in the argument bundle, so it is still there when the system recreates
		// the fragment.
		args.putSerializable(ARG_ENSEMBLE, ensembleRef);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, ensemble_ and organisationActivite_ stay null, and monter() then only
		// logs a warning.
		if (getArguments() != null)
		{
			ensemble_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE);

			organisationActivite_ = new OrganisationActivite(ensemble_.activite());

			// The organisation of the current set is loaded once here; it supplies the parent id
			// used by monter().
			organisationActivite_.loadEnsemble(ensemble_.id());
		}

		// The fragment is kept across configuration changes, so this load does not run again on
		// rotation, while onCreateView and onViewCreated rebuild the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_navigation_graphique, container, false);
	}

	/**
	 * Afficher ou masquer le nom de l'ensemble
	 */
	protected void showEnsembleNom()
	{
		// L'ensemble est différent de la racine
		if ( ensemble().id() != 0)
		{
			// Si on est en orientation portrait, alors afficher cet ensemble
			// sur toute la largeur de cette vue
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				nomEnsembleView_.setVisibility(View.VISIBLE);
			}
			// sinon ne pas afficher l'ensemble mais garder la place
			else
			{
				nomEnsembleView_.setVisibility(View.INVISIBLE);
			}
		}
		// Si l'ensemble est la racine, ne pas afficher mais garder la place
		else
		{
			// ne pas afficher mais garder la place
			nomEnsembleView_.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The screen size comes from the format option in the organisation properties. A value of 0
	 * gives landscape 1920 x 1048; any other value gives portrait 1048 x 1920.
	 */
	private void setFormat()
	{
		String proprieteFormat = organisationActivite_.proprietes();

		OptionOrganisationActivites options = new OptionOrganisationActivites(proprieteFormat);
		int optionFormat = options.format();

		// Format
		int largeur = com.ixrira.noyau.Configuration.LARGEUR_NAVIGATION_GRAPHIQUE;
		int hauteur = com.ixrira.noyau.Configuration.HAUTEUR_NAVIGATION_GRAPHIQUE;
		if ( optionFormat != 0)
		{
			largeur = com.ixrira.noyau.Configuration.HAUTEUR_NAVIGATION_GRAPHIQUE;
			hauteur = com.ixrira.noyau.Configuration.LARGEUR_NAVIGATION_GRAPHIQUE;
		}

		ecranGraphiqueView.setLargeurEcran(largeur);
		ecranGraphiqueView.setHauteurEcran(hauteur);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		ecranGraphiqueView =
			(EcranGraphiqueView) view.findViewById(R.id.navigationGraphiqueLayout);

		setFormat();

		ecranGraphiqueView.setEnsemble(ensemble_);

		// The arrows and the observation image are wired to their handlers but hidden. monter()
		// and suivant() can still be called directly.
		fleche_monter_ = (ImageView) view.findViewById(R.id.fleche_monter);
		fleche_monter_.setOnClickListener(onClickFlecheMonter_);
		fleche_monter_.setVisibility(View.GONE);

		instructions_ = (ImageView) view.findViewById(R.id.instructions);
		instructions_.setOnClickListener(onClickInstructions_);
		if (ensemble_.instructions().equals(""))
		{
			instructions_.setVisibility(View.INVISIBLE);
		}
		else
		  yaInstruction_ = true;
		instructions_.setVisibility(View.GONE);


		fleche_droite_ = (ImageView) view.findViewById(R.id.fleche_droite);
		fleche_droite_.setOnClickListener(onClickFlecheDroite_);
		fleche_droite_.setVisibility(View.GONE);

		nomEnsembleView_ = (TextView) view.findViewById(R.id.ensembleNom);
		nomEnsembleView_.setText(ensemble_.nom());
		showEnsembleNom();

		observation_ = (ImageView) view.findViewById(R.id.observation);
		observation_.setOnClickListener(onClickObservation_);
		observation_.setVisibility(View.GONE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registration follows onStart and onStop, so AfficherSaisie events sent while the
		// fragment is stopped are not received and open no screen.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Afficher l'ensemble reference par ensembleRef
	 * @param ensembleRef Reference de l'ensemble a visualiser
	 */
	protected void showEnsemble(final EnsembleRef ensembleRef)
	{
		final Intent intent = new Intent(getActivity(), MainNavigationActivity.class);

		intent.putExtra("ensembleRefIntent", ensembleRef);

		getActivity().startActivity(intent);
		// Sets are shown in MainNavigationActivity, and the host is finished so that Back does not
		// return to this screen.
		getActivity().finish();
	}

	/**
	 * Afficher la saisie concernant cet element correspondant a elementRef
	 * @param elementRef Reference de l'element a visualiser
	 */
	protected void showElementSaisie(final ElementRef elementRef)
	{
		final Intent intent = new Intent(getActivity(), SaisieActivity.class);

		intent.putExtra("elementRefIntent", elementRef);
		// Relecture avec finish
		intent.putExtra("finishOnValidateSaisieIntent", true);

		// Unlike showEnsemble, the host stays open here, so leaving the entry screen comes back to
		// this one.
		getActivity().startActivity(intent);
	}

	/**
	 * Afficher la saisie concernant cet ensemble
	 * @param ensembleRef Reference de l'ensemble a visualiser
	 */
	protected void showEnsembleSaisie(final EnsembleRef ensembleRef)
	{
		final Intent intent = new Intent(getActivity(), SaisieActivity.class);

		intent.putExtra("ensembleRefIntent", ensembleRef);
		// Relecture avec finish
		intent.putExtra("finishOnValidateSaisieIntent", true);

		startActivity(intent);
	}

	/**
	 * Afficher la saisie concernant cette reference
	 * @param organisationActivite reference de la saisie a visualiser
	 */
	protected void showOrganisationActivite(final OrganisationActivite organisationActivite)
	{
		// An element id wins over a set id. When both are null, nothing is opened.
		if ( organisationActivite.idElement() != null)
		{
			final long idElement = organisationActivite.idElement();
			final ElementRef elementRef = new ElementRef(organisationActivite.activite(), idElement);
			showElementSaisie(elementRef);
		}
		else if ( organisationActivite.idEnsemble() != null)
		{
			final long idEnsemble = organisationActivite.idEnsemble();
			final EnsembleRef ensembleRef = new EnsembleRef(organisationActivite.activite(), idEnsemble);
			showEnsemble(ensembleRef);
		}
	}
	/**
	 * Afficher la saisie demandee par l'évenement
	 * @param evenement Organisation à afficher
	 */
	@Subscribe
	public void onEvent(final Evenement.AfficherSaisie evenement)
	{
		showOrganisationActivite(evenement.organisationActivite_);
	}

	/**
	 *  Aller au suivant
	 */
	public void suivant()
	{
		OrganisationActivite.Item item;
		// Activities that are permanent by their properties move to the next item in any state.
		// Other activities skip items already done.
		if (this.ensemble_.activite().isPermanenteParProprietes())
		{
			item = OrganisationActivite.nextItem(this.ensemble_);
		}
		// Chercher ceux pas encore traités
		else
		{
			item =  OrganisationActivite.nextItemNotDone(this.ensemble_);
		}
		// A null item means there is nothing next, and the screen stays as it is.
		if (item != null)
		{
			if (item.isElement()) // le suivant n'est pas un ensemble
			{
				final ElementRef elementRef = new ElementRef(ensemble_.activite(), item.id_);
				showElementSaisie(elementRef);
			}
			else
			{
				final EnsembleRef ensembleRef = new EnsembleRef(ensemble_.activite(), item.id_);
				showEnsemble(ensembleRef);
			}
		}
	}


	/**
	 * Aller à l'ensemble parent
	 */
	public void monter()
	{
		if (this.organisationActivite_ != null)
		{
			final long idEnsembleParent = this.organisationActivite_.idParent();
			// A negative parent id means there is no parent, and nothing happens. 0 is a valid
			// parent, the root set.
			if (idEnsembleParent >= 0)
			{
				final EnsembleRef ensembleRef =
					new EnsembleRef(this.organisationActivite_.activite(), idEnsembleParent);

				showEnsemble(ensembleRef);
			}
		}
		else
		{
			Log.w("WARN_CMD", "organisationActivite est nulle");
		}
	}

	/**
	 * Afficher les instructions
	 */
	protected void showInstructions()
	{
		final Intent intent = new Intent(getActivity(), InstructionsActivity.class);

		intent.putExtra("ensembleRefIntent", ensemble_);

		startActivity(intent);
	}

	public void instruction()
	{
		showInstructions();
	}


}
