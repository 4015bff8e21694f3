/*
 * Tablet variant of the tree navigation: it turns element and ensemble selections into
 * TabletteEvenement posts and listens for ShowSaisie to mark the current element. It registers
 * with the default EventBus in onCreate and unregisters in onDestroy. In between it receives
 * ShowSaisie from any poster, including itself through showSaisie. procOnResume runs the base
 * resume logic once after each creation, then reapplies value display on every resume.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

// Fragment affichant les éléments et ensembles d'une activité sous forme d'arborescence.
// Les actions de navigation sont transmises par évènements TabletteEvenement.

public class TabletteNavigationArborescenceFragment extends NavigationArborescenceFragment {
    private static final String ARG_IS_TABLETTE = "isTablette";

    /**
     * Stays true when there are no arguments; newInstance always sets it from its parameter.
     */
    boolean isTablette_ = true;

    public static TabletteNavigationArborescenceFragment newInstance(EnsembleRef ensembleRef, boolean isTablette) {
        TabletteNavigationArborescenceFragment fragment = new TabletteNavigationArborescenceFragment();
        Bundle args = new Bundle();
        // Stored under the literal "ensembleRef", whereas the graphical navigation uses the key
        // "ensemble".
        args.putSerializable("ensembleRef", ensembleRef);
        args.putBoolean(ARG_IS_TABLETTE, isTablette);
        fragment.setArguments(args);
        return fragment;
    }

    // Les valeurs ne sont affichées qu'en mode tablette et en portrait
    @Override
    protected void setValeurDisplayed() {
        // An orientation that is neither portrait nor landscape leaves valeurDisplayed false.
        // Outside tablet mode the values are never shown.
        boolean valeurDisplayed = false;
        if (isTablette_) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                valeurDisplayed = true;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                valeurDisplayed = false;
            }
            // In tablet mode the adapter is only updated once it exists.
            if (navigationArborescenceAdapter_ != null) {
                navigationArborescenceAdapter_.setValeurDisplayed(valeurDisplayed);
            }
        } else {
            navigationArborescenceAdapter_.setValeurDisplayed(false);
        }


    }

    @Override
    protected void procOnResume() {
        // debut_creation_ is set in onCreate, so only the first resume after a creation runs
        // super.procOnResume. For example, create, resume, pause and resume runs the base logic
        // once.
        if (debut_creation_) {
            debut_creation_ = false;
            super.procOnResume();
        }
        // Runs on every resume, so a changed orientation is picked up.
        setValeurDisplayed();
    }

    protected boolean debut_creation_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debut_creation_ = true;
        if (getArguments() != null) {
            isTablette_ = getArguments().getBoolean(ARG_IS_TABLETTE);
        }
        // Matches the unregister in onDestroy. EventBus needs at least one @Subscribe method on
        // the registered object, which onEvent provides.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void showSaisie(ElementRef elementRef) {
        // This event also comes back to this fragment's onEvent, so the tree highlights the
        // element it just opened.
        EventBus.getDefault().post(new TabletteEvenement.ShowSaisie(elementRef, false));
    }

    // Mettre à jour l'élément courant dans l'arborescence
    @Subscribe
    public void onEvent(TabletteEvenement.ShowSaisie event) {
        ElementRef elementRef = event.elementRef_;
        // Also called for ShowSaisie posted by other fragments, such as the graphical navigation,
        // so the highlight follows whichever element is opened.
        navigationArborescenceAdapter_.setElementCourant(elementRef.idElement());
    }

    @Override
    protected void showEnsembleGraphique(EnsembleRef ensembleRef) {
        EventBus.getDefault().post(new TabletteEvenement.ShowNavigationGraphique(ensembleRef));
    }

    @Override
    protected void showEnsembleGenerique(EnsembleRef ensembleRef) {
        EventBus.getDefault().post(new TabletteEvenement.ShowNavigationGenerique(ensembleRef));
    }

    @Override
    protected boolean deplierWhenShowNavigationGraphique() {
        return true;
    }

} // TabletteNavigationArborescenceFragment
