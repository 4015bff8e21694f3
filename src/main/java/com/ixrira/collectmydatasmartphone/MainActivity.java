/*
 * Home screen activity that forwards search, activity loading and activity closing to one
 * AccueilFragment. createFragments fills accueilFragment_, reusing the fragment already attached
 * to the layout container, as after a recreation. Otherwise it creates and commits a new one built
 * from jeton_. Every forwarding method needs createFragments to have run first, because the field
 * is null until then.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;

public class MainActivity extends BaseMainActivity {

    private BaseAccueilFragment accueilFragment_;

    @Override
    protected void rechercher(String criteresRecherche) {
        accueilFragment_.rechercher(criteresRecherche);
    }

    @Override
    protected void loadActiviteEnCoursPermanentes() {
        // récupérer les activités permanentes
        accueilFragment_.addActivitesPermanentes();
    }

    @Override
    protected void loadActivitesPlanifiees() {
        accueilFragment_.getActivitesPlanifiees();
    }

    @Override
    protected void loadNouvellesActivites() {
        accueilFragment_.getNouvellesActivites();
    }

    @Override
    protected void terminerActiviteMemorisee(ActiviteMemoriseeRef activiteMemoriseeRef) {
        accueilFragment_.transferActivite(activiteMemoriseeRef, true);
    }

    @Override
    protected void createFragments() {
        Log.i("MainAct", "createFragments()");

        FragmentManager fm = getFragmentManager();
        // The cast fails unless the fragment in that container is an AccueilFragment.
        accueilFragment_ = (AccueilFragment)fm.findFragmentById(R.id.fragmentLayout);

        if(accueilFragment_ == null) {

            accueilFragment_= AccueilFragment.newInstance(jeton_);
            fm.beginTransaction()
                    .replace(R.id.fragmentLayout, accueilFragment_)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
