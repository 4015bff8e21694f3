/*
 * Bottom menu of the photo observation editor. It reuses the observation entry layout and its item
 * ids but posts the photo editor's own validate, delete and close events on the default EventBus.
 * The photo entry is restored from the arguments in onCreate, and the bar itself is hidden as soon
 * as its view is built.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.noyau.SaisiePhoto;

import org.greenrobot.eventbus.EventBus;

public class TabletteBottomMenuObservationPhotoEditorFragment
                            extends TabletteBottomMenuFragment

{
    private static final String ARG_SAISIE_PHOTO = "saisiePhoto";

    private SaisiePhoto     saisiePhoto_;

    public static TabletteBottomMenuObservationPhotoEditorFragment newInstance( SaisiePhoto saisiePhoto)
    {
        TabletteBottomMenuObservationPhotoEditorFragment fragment = new TabletteBottomMenuObservationPhotoEditorFragment();

        Bundle args = new Bundle();
        // Same layout as the observation entry menu, so the ids tested in the listener are the
        // ones from that layout.
        args.putInt( ARG_RES_ID, com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_bottom_menu_observation_saisie);
        args.putSerializable( ARG_SAISIE_PHOTO, saisiePhoto);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        BottomNavigationView paveNavigation = (BottomNavigationView) view.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation);
        paveNavigation.setOnNavigationItemSelectedListener( onNavigationItemSelectedListener_);
        BottomNavigationViewHelper.removeShiftMode( paveNavigation);
        // GONE hides the bar and frees its space, so no item can be selected until the bar is
        // shown again.
        paveNavigation.setVisibility( View.GONE);

    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        // The superclass reads the layout id first; the photo entry is then read from the same
        // arguments and stays null when there are none.
        super.onCreate( savedInstanceState);
        if ( getArguments() != null)
            saisiePhoto_ = ( SaisiePhoto) getArguments().getSerializable( ARG_SAISIE_PHOTO);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected( MenuItem menuItem)
        {
            // The posted events carry no data, not even the photo entry; other ids return false.
            int itemId = menuItem.getItemId();
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_saisie_valider)
            {
                EventBus.getDefault().post( new TabletteEvenement.ValiderObservationPhotoEditor());
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_supprimer)
            {
                EventBus.getDefault().post( new TabletteEvenement.SupprimerObservationPhotoEditor());
                return true;
            }
            // The previous item maps to closing the editor, not to a previous photo.
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.observation_saisie_precedent)
            {
                EventBus.getDefault().post( new TabletteEvenement.FermerObservationPhotoEditor());
                return true;
            }
            return false;
        }
    };

}
