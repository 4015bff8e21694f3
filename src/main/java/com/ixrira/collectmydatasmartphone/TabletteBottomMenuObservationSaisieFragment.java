/*
 * Bottom menu shown while an observation is being entered, offering validate, delete and previous,
 * each mapped to an observation entry event on the default EventBus. The entry reference and the
 * observation index are restored from the arguments. Unlike the photo editor menu built on the
 * same layout, this fragment leaves the bar visible.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

public class TabletteBottomMenuObservationSaisieFragment
                            extends TabletteBottomMenuFragment

{
    private static final String ARG_SAISIE_REF = "saisieRef";
    private static final String ARG_INDEX_OBSERVATION = "indexObservation";

    private SaisieRef       saisieRef_;
    private int             indexObservation_;          // index de l'observation dans la saisie

    public static TabletteBottomMenuObservationSaisieFragment newInstance( SaisieRef saisieRef, int indexObservation)
    {
        TabletteBottomMenuObservationSaisieFragment fragment = new TabletteBottomMenuObservationSaisieFragment();

        Bundle args = new Bundle();
        // The layout is shared with the photo editor menu; only the posted events differ.
        args.putInt( ARG_RES_ID, com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_bottom_menu_observation_saisie);
        args.putSerializable( ARG_SAISIE_REF, saisieRef);
        args.putInt( ARG_INDEX_OBSERVATION, indexObservation);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        BottomNavigationView paveNavigation = (BottomNavigationView) view.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation);
        paveNavigation.setOnNavigationItemSelectedListener( onNavigationItemSelectedListener_);
        // There is no setVisibility call here, so the bar keeps the visibility its layout gives
        // it.
        BottomNavigationViewHelper.removeShiftMode( paveNavigation);

    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        if ( getArguments() != null)
        {
            // Left null when no arguments were supplied.
            saisieRef_ = ( SaisieRef) getArguments().getSerializable( ARG_SAISIE_REF);
            // getInt returns 0 when the key is absent, so a missing index reads as index 0.
            indexObservation_ = getArguments().getInt( ARG_INDEX_OBSERVATION);
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected( MenuItem menuItem)
        {
            // The events carry neither the entry nor the index; ids outside the three listed post
            // nothing and return false.
            int itemId = menuItem.getItemId();
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_saisie_valider)
            {
                // Returning true marks the item as selected.
                EventBus.getDefault().post( new TabletteEvenement.ValiderObservationSaisie());
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_supprimer)
            {
                EventBus.getDefault().post( new TabletteEvenement.SupprimerObservationSaisie());
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_saisie_precedent)
            {
                // The previous item closes the entry screen through FermerObservationSaisie.
                EventBus.getDefault().post( new TabletteEvenement.FermerObservationSaisie());
                return true;
            }
            return false;
        }
    };

}
