/*
 * Shows a bottom bar with a back button and an add button for the observation list, and turns each
 * tap into an EventBus event. newInstance packs the layout id and the two references into the
 * arguments, and onCreate reads them back. The listener later uses whichever reference is
 * non-null: back posts FermerObservations, and add builds a SaisieRef and posts
 * ShowSaisieObservation with index -1.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

// Fragment affichant le menu des boutons au niveau de l'écran :
//    Retour
//    Ajout d'une observation
//
public class TabletteBottomMenuObservationsFragment extends TabletteBottomMenuFragment {
    private static final String ARG_ENSEMBLE_REF = "ensembleRef";
    private static final String ARG_ELEMENT_REF = "elementRef";

    private EnsembleRef ensembleRef_;  // null si ce n'est pas un ensemble
    private ElementRef elementRef_;    // null si ce n'est pas un element

    public TabletteBottomMenuObservationsFragment() {}

    /**
     * When both references are given, the add handler uses the ensemble. When ensembleRef is null,
     * elementRef must not be, because the add handler dereferences it.
     */
    public static TabletteBottomMenuObservationsFragment newInstance(EnsembleRef ensembleRef, ElementRef elementRef) {
        TabletteBottomMenuObservationsFragment fragment = new TabletteBottomMenuObservationsFragment();
        Bundle args = new Bundle();
        // The layout resource id travels in the arguments under the literal "resId" key, next to
        // the two references, so a recreated fragment gets the same layout.
        args.putInt("resId", R.layout.fragment_bottom_menu_observations);
        args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
        args.putSerializable(ARG_ELEMENT_REF, elementRef);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields null, which fits the fields' convention that null means "not
            // this kind of reference".
            ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
            elementRef_ = (ElementRef) getArguments().getSerializable(ARG_ELEMENT_REF);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BottomNavigationView navigation = (BottomNavigationView) view.findViewById(R.id.navigation);
        // The listener is a field initialised at construction, so it already exists when
        // onViewCreated attaches it.
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);

        BottomNavigationViewHelper.removeShiftMode(navigation);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            // Returning true marks the item as handled, so the bar shows it as selected.
            if (id == R.id.retour) {
                EventBus.getDefault().post(new TabletteEvenement.FermerObservations());
                return true;
            }
            if (id == R.id.add) {
                SaisieRef saisieRef;
                // Type de la référence : 1 pour un ensemble, 0 pour un élément
                if (ensembleRef_!=null) {
                    // load runs before the post, so the event carries a SaisieRef already tied to
                    // this id and type constant.
                    saisieRef = new SaisieRef(ensembleRef_.activite());
                    saisieRef.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
                } else {
                    saisieRef = new SaisieRef(elementRef_.activite());
                    saisieRef.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
                }
                EventBus.getDefault().post(new TabletteEvenement.ShowSaisieObservation(saisieRef, -1));
                return true;
            }

            // Any other item id is left unhandled, and the bar does not select it.
            return false;
        }
    };

}
