/*
 * Generic navigation bottom menu for an ensemble, with home, instructions and observations items.
 * onCreate restores the ensemble from the arguments, and onViewCreated needs it both to fill the
 * observations badge and to decide whether the instructions item shows, so it must be passed to
 * newInstance. Home restarts the main activity; the other items post events carrying the ensemble
 * on the default EventBus. The whole bar ends up hidden.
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

public class TabletteBottomMenuNavigationGeneriqueFragment
                            extends TabletteBottomMenuFragment
{
    private static final String ARG_ENSEMBLE_REF = "ensembleRef";

    private EnsembleRef     ensembleRef_;

    private ObservationsBadge       observationsBadge_;

    public static TabletteBottomMenuNavigationGeneriqueFragment newInstance( EnsembleRef ensembleRef)
    {
        TabletteBottomMenuNavigationGeneriqueFragment fragment = new TabletteBottomMenuNavigationGeneriqueFragment();

        Bundle args = new Bundle();
        args.putInt( ARG_RES_ID, com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_bottom_menu_navigation_generique);
        args.putSerializable( ARG_ENSEMBLE_REF, ensembleRef);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        // Only the ensemble is read here; the layout id was already read by the superclass call.
        if ( getArguments() != null)
            ensembleRef_ = ( EnsembleRef) getArguments().getSerializable( ARG_ENSEMBLE_REF);
    }


    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        BottomNavigationView paveNavigation = (BottomNavigationView) view.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation);
        paveNavigation.setOnNavigationItemSelectedListener( onNavigationItemSelectedListener_);
        BottomNavigationViewHelper.removeShiftMode( paveNavigation);

        // The badge is built only once the bar exists and is filled immediately; a null
        // ensembleRef_, from missing arguments, would throw in updateObservationsBadge.
        observationsBadge_ = new ObservationsBadge( paveNavigation, 1);
        updateObservationsBadge();

        // L'entree vers la saisie des observations n'est pas une fonction necessaire
        View observationsNavigation = paveNavigation.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation_observations);
        // Hidden whatever the ensemble holds, so its listener branch cannot be reached by tapping
        // while it stays hidden.
        observationsNavigation.setVisibility( View.GONE);

        // Visibilité en fonction de la présence d'instructions pour l'ensemble
        View instructionsNavigation = paveNavigation.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation_instructions);
        // The comparison is exact: instructions made only of spaces still show the item, and a
        // null value would throw.
        if ( ensembleRef_.instructions().equals( ""))
            instructionsNavigation.setVisibility( View.GONE);
        else
            instructionsNavigation.setVisibility( View.VISIBLE);

        // Set last, after the items are configured, so the bar starts out hidden with no space
        // reserved.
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
                // The current activity is finished after MainActivity is started, so going back
                // does not return to it.
                Intent intent = new Intent( getActivity(), MainActivity.class);
                startActivity( intent);
                getActivity().finish();
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.navigation_instructions)
            {
                // The event carries the ensemble restored in onCreate.
                EventBus.getDefault().post( new TabletteEvenement.ShowInstructionsEnsemble( ensembleRef_));
                return true;
            }

            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.navigation_observations)
            {
                EventBus.getDefault().post( new TabletteEvenement.ShowObservationsEnsemble( ensembleRef_));
                return true;
            }

            // Ids not listed post nothing and return false, leaving the item unselected.
            return false;
        }
    };

    protected void updateObservationsBadge()
    {
        // Counts observations of type ensemble for this ensemble's id within its activity. It
        // relies on the badge created in onViewCreated, so it cannot run before the view exists.
        observationsBadge_.setNbObservations( ensembleRef_.activite(),
                                              ensembleRef_.id(),
                                              SaisieRef.TYPE_ENSEMBLE);
    }

}
