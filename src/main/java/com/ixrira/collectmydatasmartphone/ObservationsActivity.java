/*
 * Lists the observations of one element or ensemble through ObservationsFragment and lets the user
 * add a new one. The element or ensemble arrives as an intent extra. Which one is present decides
 * the title and the kind of SaisieRef the add action builds. The add action loads the entry for
 * that item and opens ObservationSaisieActivity with index -1, meaning a new observation. The
 * fragment is created only when none is attached yet.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.SaisieRef;

public class ObservationsActivity extends AppCompatActivity {
    private ElementRef elementRef_;
    private EnsembleRef ensembleRef_;
    private ObservationsFragment observationsFragment_;

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    int itemId = item.getItemId();
                    // Back closes the screen without further action.
                    if (itemId == R.id.retour) {
                        finish();
                        return true;
                    }
                    if (itemId == R.id.add) {
                        Intent intent = new Intent(ObservationsActivity.this, ObservationSaisieActivity.class);
                        SaisieRef saisieRef;
                        // The ensemble wins when both are set; otherwise the element is used, so
                        // one of the two must be present.
                        if (ensembleRef_ != null) {
                            saisieRef = new SaisieRef(ensembleRef_.activite());
                            // Loading by id and type gives the entry screen that item's currently
                            // stored observations and photos.
                            saisieRef.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
                        } else {
                            saisieRef = new SaisieRef(elementRef_.activite());
                            saisieRef.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
                        }
                        // These extra keys must match the ones ObservationSaisieActivity reads.
                        intent.putExtra("saisieRefIntent", saisieRef);
                        intent.putExtra("indexObservationIntent", -1);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_observations);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.observationsNavigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);

        // recuperation donnees
        Intent intent = getIntent();
        if (intent != null) {
            elementRef_ = (ElementRef) intent.getSerializableExtra("elementRefIntent");
            ensembleRef_ = (EnsembleRef) intent.getSerializableExtra("ensembleRefIntent");
            // Title is the element name, else the ensemble's activity name, else empty.
            setTitle(elementRef_ != null ? elementRef_.nom() : ensembleRef_ != null ? ensembleRef_.activite().nom() : "");
        }
        // fragment
        FragmentManager fragmentManager = getFragmentManager();
        // Check to see if the fragment is already showing.
        observationsFragment_ = (ObservationsFragment) fragmentManager.
                findFragmentById(R.id.observationsFragmentLayout);

        // Either reference may be null; the fragment receives both as they are.
        if (observationsFragment_ == null) {
            // Make new fragment to show in activity.
            observationsFragment_ = ObservationsFragment.newInstance(ensembleRef_, elementRef_);

            // Add the fragment to the layout (in a transaction)
            fragmentManager.
                    beginTransaction().
                    replace(R.id.observationsFragmentLayout, observationsFragment_).
                    commit();
        }
    }
}
