/*
 * Graphical navigation whose four navigation hooks post TabletteEvenement events instead of
 * switching screens directly. Elements open with finishOnValidate true, unlike the tree and header
 * fragments, which pass false.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;

import org.greenrobot.eventbus.EventBus;

// Navigation graphique : les actions sont transmises par évènements TabletteEvenement.

public class TabletteNavigationGraphiqueFragment extends NavigationGraphiqueFragment {

    public static TabletteNavigationGraphiqueFragment newInstance(EnsembleRef ensembleRef) {
        TabletteNavigationGraphiqueFragment fragment = new TabletteNavigationGraphiqueFragment();
        Bundle args = new Bundle();
        // Stored under the literal "ensemble", whereas the tree fragment uses "ensembleRef".
        args.putSerializable("ensemble", ensembleRef);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void showEnsemble(EnsembleRef ensembleRef) {
        EventBus.getDefault().post(new TabletteEvenement.ShowEnsemble(ensembleRef.id()));
    }

    @Override
    protected void showElementSaisie(ElementRef elementRef) {
        EventBus.getDefault().post(new TabletteEvenement.ShowSaisie(elementRef, true));
    }

    @Override
    protected void showEnsembleSaisie(EnsembleRef ensembleRef) {
        EventBus.getDefault().post(new TabletteEvenement.ShowSaisieEnsemble(ensembleRef));
    }

    @Override
    protected void showInstructions() {
        // Uses the inherited ensemble_ field rather than a parameter.
        EventBus.getDefault().post(new TabletteEvenement.ShowInstructionsEnsemble(ensemble_));
    }

} // TabletteNavigationGraphiqueFragment
