/*
 * Bottom menu shown with instructions, offering close, previous and next. Each choice becomes an
 * event on the default EventBus and is handled outside this class. The bar is hidden as soon as
 * its view exists, so its items cannot be selected while it stays hidden. The ensemble and element
 * references are restored from the arguments.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;

import org.greenrobot.eventbus.EventBus;

public class TabletteBottomMenuInstructionsFragment
                            extends TabletteBottomMenuFragment

{
    private static final String ARG_ENSEMBLE_REF = "ensembleRef";
    private static final String ARG_ELEMENT_REF = "elementRef";

    private EnsembleRef ensembleRef_;
    private ElementRef elementRef_;

    public static TabletteBottomMenuInstructionsFragment newInstance( EnsembleRef ensembleRef, ElementRef elementRef)
    {
        TabletteBottomMenuInstructionsFragment fragment = new TabletteBottomMenuInstructionsFragment();

        Bundle args = new Bundle();
        // The layout id goes under the base class key, so the inherited onCreate and onCreateView
        // inflate this menu.
        args.putInt( ARG_RES_ID, com.ixrira.collectmydatasmartphone_gui.R.layout.fragment_bottom_menu_instructions);
        args.putSerializable( ARG_ENSEMBLE_REF, ensembleRef);
        args.putSerializable( ARG_ELEMENT_REF, elementRef);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        // The superclass runs first: it reads the layout id and sets instance retention before the
        // references are read from the same bundle.
        super.onCreate( savedInstanceState);
        if ( getArguments() != null)
        {
            ensembleRef_ = ( EnsembleRef) getArguments().getSerializable( ARG_ENSEMBLE_REF);
            elementRef_ = ( ElementRef) getArguments().getSerializable( ARG_ELEMENT_REF);
        }
    }


    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        BottomNavigationView paveNavigation = (BottomNavigationView) view.findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.navigation);
        // The listener field is initialised when the instance is constructed, so it is already set
        // by the time this lifecycle call runs.
        paveNavigation.setOnNavigationItemSelectedListener( onNavigationItemSelectedListener_);
        BottomNavigationViewHelper.removeShiftMode( paveNavigation);
        // GONE also removes the bar's space from the layout, unlike INVISIBLE.
        paveNavigation.setVisibility( View.GONE);

    }

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected( MenuItem menuItem)
        {
            // Returning true marks the item as handled and selected; any other id posts nothing
            // and returns false.
            int itemId = menuItem.getItemId();
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.fermer_instructions)
            {
                EventBus.getDefault().post( new TabletteEvenement.FermerInstructions());
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.instruction_precedente)
            {
                EventBus.getDefault().post( new TabletteEvenement.ShowInstructionPrecedente());
                return true;
            }
            if ( itemId == com.ixrira.collectmydatasmartphone_gui.R.id.instruction_suivante)
            {
                EventBus.getDefault().post( new TabletteEvenement.ShowInstructionSuivante());
                return true;
            }
            return false;
        }
    };

}
