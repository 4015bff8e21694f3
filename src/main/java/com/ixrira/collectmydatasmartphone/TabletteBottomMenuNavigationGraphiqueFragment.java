/*
 * Bottom navigation menu for an ensemble shown graphically, with home, a MonterEnsembleGraphique
 * item, instructions and observations. The ensemble restored from the arguments in onCreate feeds
 * the observations badge and decides whether instructions can be reached, so it must be passed to
 * newInstance. Apart from home, which replaces the activity with the main one, each item only
 * posts an event on the default EventBus. The bar is hidden once it has been configured.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

public class TabletteBottomMenuNavigationGraphiqueFragment
                            extends TabletteBottomMenuFragment
{
    private static final String ARG_ENSEMBLE_REF = "ensembleRef";

    private EnsembleRef ensembleRef_;
    private ObservationsBadge observationsBadge_;

    public static TabletteBottomMenuNavigationGraphiqueFragment newInstance( EnsembleRef ensembleRef)
    {
        TabletteBottomMenuNavigationGraphiqueFragment fragment = new TabletteBottomMenuNavigationGraphiqueFragment();

        Bundle args = new Bundle();
        // The layout id goes under the inherited key, so the base class inflates this graphic
        // menu.
        args.putInt( ARG_RES_ID, com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_bottom_menu_navigation_graphique);
        args.putSerializable( ARG_ENSEMBLE_REF, ensembleRef);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        if ( getArguments() != null)
            ensembleRef_ = ( EnsembleRef) getArguments().getSerializable( ARG_ENSEMBLE_REF);
    }


    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        BottomNavigationView paveNavigation = (BottomNavigationView) view.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation);
        paveNavigation.setOnNavigationItemSelectedListener( onNavigationItemSelectedListener_);
        BottomNavigationViewHelper.removeShiftMode( paveNavigation);

        // Same as in the generic menu except for the value 2 passed to the badge; the badge is
        // filled at once, which needs ensembleRef_ set by onCreate.
        observationsBadge_ = new ObservationsBadge( paveNavigation, 2);
        updateObservationsBadge();


        // L'entree vers la saisie des observations n'est pas une fonction necessaire
        View observationsNavigation = paveNavigation.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.saisie_observations);
        // Hidden unconditionally, so the observations branch of the listener cannot be reached
        // from this bar while it stays hidden.
        observationsNavigation.setVisibility( View.GONE);

        // la visibilité des instructions dépend de la présence d'instructions pour l'ensemble
        View instructionsNavigation = paveNavigation.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.saisie_instructions);
        // Only an exactly empty string hides the item; a null value would throw here.
        if ( ensembleRef_.instructions().equals( ""))
            instructionsNavigation.setVisibility( View.GONE);
        else
            instructionsNavigation.setVisibility( View.VISIBLE);

        // The items are configured first, then the whole bar is hidden, GONE freeing its space.
        paveNavigation.setVisibility( View.GONE);

    }

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected( MenuItem menuItem)
        {
            int itemId = menuItem.getItemId();
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.navigation_home)
            {
                Intent intent = new Intent( getActivity(), MainActivity.class);
                startActivity( intent);
                // Finishing after startActivity closes this activity, so the back button does not
                // return to it.
                getActivity().finish();
                return true;
            }

            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.saisie_monter)
            {
                // Unlike the instructions and observations events, this one carries no ensemble.
                EventBus.getDefault().post( new TabletteEvenement.MonterEnsembleGraphique());
                return true;
            }

            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.saisie_instructions)
            {
                EventBus.getDefault().post( new TabletteEvenement.ShowInstructionsEnsemble( ensembleRef_));
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.saisie_observations)
            {
                EventBus.getDefault().post( new TabletteEvenement.ShowObservationsEnsemble( ensembleRef_));
                return true;
            }

            // Unknown ids post nothing and return false.
            return false;
        }
    };

    protected void updateObservationsBadge()
    {
        // Refreshes the badge count for observations of type ensemble on this ensemble's id and
        // activity. It can be called again later, but only after onViewCreated, because that is
        // where the badge is created.
        observationsBadge_.setNbObservations( ensembleRef_.activite(),
                                              ensembleRef_.id(),
                                              SaisieRef.TYPE_ENSEMBLE);
    }

}
