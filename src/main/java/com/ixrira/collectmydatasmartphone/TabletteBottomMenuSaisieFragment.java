/*
 * Bottom bar for entering an element's data, with up, validate, instructions, observations and
 * home items. newInstance stores the layout id, the element and a finishOnValidate flag, and
 * onCreate restores them. onViewCreated wires the listener, fills the observations badge and
 * decides which items are visible. The listener then posts one TabletteEvenement per item, each
 * carrying the element. Home is the only item handled locally, by starting MainActivity and
 * finishing the host activity.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

// Fragment affichant le menu des boutons au niveau de l'écran :
//    Monter
//    Valider la saisie
//    Bouton pour les instructions
//    Bouton pour les observations
//    Bouton home

public class TabletteBottomMenuSaisieFragment extends TabletteBottomMenuFragment {
    private static final String ARG_FINISH_ON_VALIDATE = "finishOnValidate";
    private static final String ARG_ELEMENT_REF = "elementRef";

    private ElementRef elementRef_;  // element en cours de saisie
    /**
     * Stays false when there are no arguments. Otherwise it is copied from the argument and passed
     * unchanged in ValiderElementSaisie.
     */
    private boolean finishOnValidate_ = false;
    private ObservationsBadge observationsBadge_;

    public TabletteBottomMenuSaisieFragment() {}

    /**
     * elementRef must be non-null: onViewCreated reads its instructions, and the badge reads its
     * activity and id.
     */
    public static TabletteBottomMenuSaisieFragment newInstance(ElementRef elementRef, boolean finishOnValidate) {
        TabletteBottomMenuSaisieFragment fragment = new TabletteBottomMenuSaisieFragment();
        Bundle args = new Bundle();
        args.putInt("resId", R.layout.fragment_bottom_menu_saisie);
        args.putSerializable(ARG_ELEMENT_REF, elementRef);
        args.putBoolean(ARG_FINISH_ON_VALIDATE, finishOnValidate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            elementRef_ = (ElementRef) getArguments().getSerializable(ARG_ELEMENT_REF);
            finishOnValidate_ = getArguments().getBoolean(ARG_FINISH_ON_VALIDATE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BottomNavigationView navigation = (BottomNavigationView) view.findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);
        BottomNavigationViewHelper.removeShiftMode(navigation);

        // The badge wraps the navigation view and is filled right away, so it shows a count as
        // soon as the view exists.
        observationsBadge_ = new ObservationsBadge(navigation, 3);
        // This call must come after observationsBadge_ is assigned, or it dereferences null. Any
        // later call also needs onViewCreated to have run first.
        updateObservationsBadge();

        // Gérer le menu :  observations, instructions

        View observations = navigation.findViewById(R.id.saisie_observations);
        // The observations item is hidden unconditionally, whatever count its badge holds.
        observations.setVisibility(View.GONE);
        View instructions = navigation.findViewById(R.id.saisie_instructions);
        // An empty instructions string hides the instructions item and any other text shows it, so
        // the item follows the element each time the view is built.
        if (elementRef_.instructions().equals("")) {
            instructions.setVisibility(View.GONE);
        } else {
            instructions.setVisibility(View.VISIBLE);
        }

        // The whole bar is hidden after its items are configured, so the item visibility set above
        // only shows if the bar is made visible later.
        navigation.setVisibility(View.GONE);
    }

    // Mettre à jour le nombre d'observations visible dans le bouton du menu
    protected void updateObservationsBadge() {
        // The count is read from the saisie of this element, not of an ensemble.
        observationsBadge_.setNbObservations(elementRef_.activite(), elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
    }

    /**
     * Each handled item posts its event and returns true so the bar marks it selected. Ids not
     * listed fall through to false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.saisie_monter) {
                EventBus.getDefault().post(new TabletteEvenement.MonterElementSaisie(elementRef_));
                return true;
            }
            if (id == R.id.saisie_valider) {
                // finishOnValidate_ travels with the element, and the receiver of
                // ValiderElementSaisie decides what to do with it.
                EventBus.getDefault().post(new TabletteEvenement.ValiderElementSaisie(elementRef_, finishOnValidate_));
                return true;
            }
            if (id == R.id.saisie_instructions) {
                EventBus.getDefault().post(new TabletteEvenement.ShowInstructionsElement(elementRef_));
                return true;
            }
            if (id == R.id.saisie_observations) {
                EventBus.getDefault().post(new TabletteEvenement.ShowObservationsElement(elementRef_));
                return true;
            }
            // Home does not return true, so after starting MainActivity and finishing the activity
            // control falls through to return false.
            if (id == R.id.navigation_home) {
                // getActivity() supplies the context and is finished afterwards, so the fragment
                // must still be attached when the tap arrives.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
            return false;
        }
    };
}
