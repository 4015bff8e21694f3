/*
 * Shows one set (EnsembleRef) of an activity in a graphical navigation fragment, taking the set
 * from the launching intent's "ensembleRefIntent" extra. It sets up the toolbar title and progress
 * percentage, a hidden bottom bar with its badge, and the fragment in that order, because each of
 * them reads ensembleRef_. The activity stays subscribed to EventBus from onCreate to onDestroy so
 * that progress and badge refresh when other screens post events. Clicking the title of a non-root
 * set reopens the root set, and touches outside an IconeEcranEditText take its focus away.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * <p>Activite de navigation graphique de donnees.</p>
 * <p>Le layout de cette activite est R.layout.activity_navigation_graphique</p>
 */
public class NavigationGraphiqueActivity extends AppCompatActivity
{
	/** Ensemble courant */
	private EnsembleRef ensembleRef_;
	/** Fragment navigation */
	private NavigationGraphiqueFragment navigationGraphiqueFragment_;
	/** Nombre d'observations */
	private ObservationsBadge  observationsBadge_;
	/** Actionbar pour afficher l'avancement */
	private ActionBarTitrePourcentage actionBarTitrePourcentage_;

	/**
	 * Handles the bottom bar items: each known id returns true to mark the selection as handled,
	 * and any other id returns false.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener
		onNavigationItemSelectedListener_
		= new BottomNavigationView.OnNavigationItemSelectedListener()
	{
		@Override
		public boolean onNavigationItemSelected(MenuItem item)
		{
			final int id = item.getItemId();

			if (id == R.id.navigation_home)
			{
				final Intent intent = new Intent(NavigationGraphiqueActivity.this, MainActivity.class);
				startActivity(intent);

				// Finishing here keeps the back button from returning to this screen after going
				// home.
				NavigationGraphiqueActivity.this.finish();

				return true;
			}

            if (id == R.id.saisie_monter)
            {
                // The fragment opens the parent set only when idParent() is zero or more, and in
                // that case finishes this activity.
                navigationGraphiqueFragment_.monter();

                return true;
            }

			if (id == R.id.saisie_instructions)
			{
				final Intent intent = new Intent(NavigationGraphiqueActivity.this,
												 InstructionsActivity.class);

				// Same extra key that onCreate reads, so the target screen receives the current
				// set.
				intent.putExtra("ensembleRefIntent", ensembleRef_);

				startActivity(intent);

				return true;
			}

			if (id == R.id.saisie_observations)
			{
				final Intent intent = new Intent(NavigationGraphiqueActivity.this, ObservationsActivity.class);
				intent.putExtra("ensembleRefIntent", ensembleRef_);

				startActivity(intent);

				return true;
			}

			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_graphique);

		final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigationGraphiqueNavigation);

		// The bar starts hidden, but the listener and badge are still wired up so the bar works if
		// it is shown later.
		navigation.setVisibility(View.GONE);
		navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);

		BottomNavigationViewHelper.removeShiftMode(navigation);

		observationsBadge_ = new ObservationsBadge(navigation, 2);

		actionBarTitrePourcentage_ = new ActionBarTitrePourcentage(this);

		// pas de menu d'observations
		View observations = navigation.findViewById(R.id.saisie_observations);
		observations.setVisibility(View.GONE);

		final Intent intent = getIntent();
		if (intent != null)
		{
			// ensembleRef_ must be set here, because the fragment, the badge and the instructions
			// check further down all read it.
			ensembleRef_ = (EnsembleRef) intent.getSerializableExtra("ensembleRefIntent");

			actionBarTitrePourcentage_.setTitre(ensembleRef_.activite().nom());
			actionBarTitrePourcentage_.setActiviteMemorisee(ensembleRef_.activite());
			actionBarTitrePourcentage_.setIdEnsembleCourant(ensembleRef_.id());

			// For permanent activities the percentage view is hidden, but updateAvancement still
			// writes its text.
			if ( ensembleRef_.activite().isPermanente())
			{
				actionBarTitrePourcentage_.pourcentage().setVisibility(View.GONE);
			}

			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBarTitrePourcentage_.setActionBar(actionBar);
				actionBarTitrePourcentage_.titre().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.i("clic", "Click on toolbar");

						// Id 0 is the root set, so clicking the title while already at the root
						// does nothing.
						if (ensembleRef_.id() != 0)
						{
							// Aller à la racine
							EnsembleRef racine = new EnsembleRef(ensembleRef_.activite(), 0);

							// Afficher la liste de la racine
							final Intent intent = new Intent(NavigationGraphiqueActivity.this,
									MainNavigationActivity.class);
							intent.putExtra("ensembleRefIntent", racine);

							startActivity(intent);

							// Finishing replaces this screen with the root list instead of
							// stacking the two.
							NavigationGraphiqueActivity.this.finish();
						}
					}
				});
			}
			updateAvancement();
		}

		final FragmentManager fragmentManager = getFragmentManager();
		navigationGraphiqueFragment_ = (NavigationGraphiqueFragment)
			fragmentManager.findFragmentById(R.id.navigationGraphiqueFragmentLayout);

		// After the activity is recreated, the fragment manager already holds the fragment, so a
		// new one is created only on first launch; this avoids adding a duplicate.
		if (navigationGraphiqueFragment_ == null)
		{
			navigationGraphiqueFragment_ = NavigationGraphiqueFragment.newInstance(ensembleRef_);

			fragmentManager.beginTransaction()
				.replace(R.id.navigationGraphiqueFragmentLayout, navigationGraphiqueFragment_)
				.commit();
		}
		// Paired with unregister in onDestroy; both @Subscribe methods below depend on this
		// registration.
		EventBus.getDefault().register(this);

		updateObservationsBadge();

		// pas d'instruction
		// masquer le menu
		View instructions = navigation.findViewById(R.id.saisie_instructions);
		// An empty instruction text hides the instructions item; any other text shows it.
		if (ensembleRef_.instructions().equals(""))
		{
			instructions.setVisibility(View.GONE);
		}
		else
		{
			instructions.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/** Mise a jour du badge donnant le nombre d'observation */
	protected void updateObservationsBadge()
	{
		// Counts observations of type TYPE_ENSEMBLE for this activity and the current set id.
		observationsBadge_.setNbObservations(ensembleRef_.activite(), ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
	}

	/** Mise a jour de l'avancement dans toolbar */
	protected void updateAvancement()
	{
		// Progress is always asked for with 0, the root id, whatever the current set is; a result
		// of 42 is shown as "42%".
		int pourcentage = ensembleRef_.activite().avancement(0).pourcentageAvancement();
		actionBarTitrePourcentage_.setPourcentage(pourcentage + "%");
	}

	/**
	 * Rafraichir l'avancement
	 * @param evenement Demande de rafraichir l'avancement
	 */
	@Subscribe
	public void onEvent(final Evenement.RafraichirAvancement evenement)
	{
		updateAvancement();
	}

	/**
	 * Rafraichir le nombre d'observations
	 * @param evenement Demande de rafraichir le nombre d'observations
	 */
	@Subscribe
	public void onEvent(final Evenement.RafraichirObservationsBadge evenement)
	{
		updateObservationsBadge();
	}

	// lose focus of the edit text when touching outside of it
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		View v = getCurrentFocus();
		// Only up and move actions on a focused IconeEcranEditText are checked, and web views are
		// skipped.
		if (v != null &&
			(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
			v instanceof IconeEcranEditText &&
			!v.getClass().getName().startsWith("android.webkit."))
		{
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Turns the raw screen position into the parent's coordinates so it can be compared
			// with getLeft() and getRight(); for example, a view at screen x 100 with left 20,
			// touched at raw x 90, gives 90+20-100 = 10, which is below 20, so the touch is
			// outside.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];

			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
			{

				((IconeEcranEditText) v).doLostFocus();
			}
		}
		// The event is always passed on, so normal touch handling goes ahead whether or not focus
		// was dropped.
		return super.dispatchTouchEvent(ev);
	}

}
