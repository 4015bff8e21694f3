/*
 * Hosts an ObservationSaisieFragment for one observation and maps the bottom navigation to its
 * actions. The entry comes from the intent extra "saisieRefIntent" and the position from
 * "indexObservationIntent", where -1 means a new observation, as ObservationsActivity sends for
 * its add action. Validate and delete call into the fragment and then close the screen. Previous
 * closes the screen without saving.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.SaisieRef;

public class ObservationSaisieActivity extends AppCompatActivity {
    private ObservationSaisieFragment observationSaisieFragment_;

    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // A handled item returns true so the navigation shows it as selected; any
                    // other id returns false.
                    int itemId = item.getItemId();
                    if (itemId == R.id.observation_saisie_valider) {
                        observationSaisieFragment_.valider();
                        // valider runs before finish, so the observation is stored before the
                        // screen closes.
                        finish();
                        return true;
                    }
                    if (itemId == R.id.observation_supprimer) {
                        observationSaisieFragment_.supprimer();
                        finish();
                        return true;
                    }
                    if (itemId == R.id.observation_saisie_precedent) {
                        finish();
                        return true;
                    }
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_observation_saisie);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.observationSaisieNavigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);


        SaisieRef saisieRef = null;
        // -1 is the default and means "new observation" when the extra is absent.
        int index_observation = -1;
        Intent intent = getIntent();
        if (intent != null) {
            saisieRef = (SaisieRef) intent.getSerializableExtra("saisieRefIntent");
            index_observation = intent.getIntExtra("indexObservationIntent", -1);
            // The saisieRefIntent extra is expected whenever there is an intent, since it supplies
            // the title.
            setTitle(saisieRef.activite().nom());
        }
        // fragment
        FragmentManager fragmentManager = getFragmentManager();
        // Check to see if the fragment is already showing.
        observationSaisieFragment_ = (ObservationSaisieFragment) fragmentManager.
                findFragmentById(R.id.observationSaisieFragmentLayout);

        // After a recreation, the retained fragment is found again and left in place, so text
        // being typed and attached photos are kept.
        if (observationSaisieFragment_ == null) {
            // Make new fragment to show in activity.
            observationSaisieFragment_ = ObservationSaisieFragment.newInstance(saisieRef, index_observation);

            // Add the fragment to the layout (in a transaction)
            fragmentManager.
                    beginTransaction().
                    replace(R.id.observationSaisieFragmentLayout, observationSaisieFragment_).
                    commit();
        }
    }
}
