/*
 * Screen for browsing one memorised activity's tree of sets, opened with an EnsembleRef in the
 * "ensembleRefIntent" extra. onCreate sets up a hidden bottom bar, a title-and-percentage action
 * bar and the NavigationArborescenceFragment, then registers on the default EventBus. Bus events
 * refresh the progress, the observations badge and the instructions button from the fragment's
 * current set. Bottom-bar items open the home, instructions or observations screens and pass that
 * current set on. onNewIntent swaps in a new set without recreating the activity.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainNavigationActivity extends AppCompatActivity {

    private ActionBarTitrePourcentage actionBarTitrePourcentage_;

    /**
     * Set from the launching or newest intent; updateAvancement reads it, so it must be set before
     * that call.
     */
    private EnsembleRef ensembleRef_;
    private BottomNavigationView navigation_;
    private NavigationArborescenceFragment navigationArborescenceFragment_;
    private ObservationsBadge observationsBadge_;

    /**
     * Returns true only for the three known items, which marks the selection as handled; any other
     * item returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean r = false;
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                gotoHome();
                r = true;
            } else if (itemId == R.id.navigation_instructions) {
                Intent intent = new Intent(MainNavigationActivity.this, InstructionsActivity.class);
                // Passes the set the fragment currently shows, not ensembleRef_.
                EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
                intent.putExtra("ensembleRefIntent", ensembleRef);
                startActivity(intent);
                r = true;
            } else if (itemId == R.id.navigation_observations) {
                Intent intent = new Intent(MainNavigationActivity.this, ObservationsActivity.class);
                EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
                intent.putExtra("ensembleRefIntent", ensembleRef);
                startActivity(intent);
                r = true;
            }
            return r;
        }
    };

    /**
     * Finishing after starting MainActivity removes this screen from the back stack, so Back does
     * not return here.
     */
    protected void gotoHome() {
        Intent intent = new Intent(MainNavigationActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onEvent(Evenement.Home evHome) {
        gotoHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        navigation_ = (BottomNavigationView) findViewById(R.id.navigation);
        // The bar and its observations item both start hidden.
        navigation_.setVisibility(View.GONE);
        navigation_.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        View observationsButton = navigation_.findViewById(R.id.navigation_observations);
        observationsButton.setVisibility(View.GONE);
        observationsBadge_ = new ObservationsBadge(navigation_, 1);

        actionBarTitrePourcentage_ = new ActionBarTitrePourcentage(this);

        Intent intent = getIntent();
        if (intent != null) {
            ensembleRef_ = (EnsembleRef) intent.getSerializableExtra("ensembleRefIntent");
            actionBarTitrePourcentage_.setActiviteMemorisee(ensembleRef_.activite());
            actionBarTitrePourcentage_.setTitre(ensembleRef_.activite().nom());
            // A permanent activity shows no percentage.
            if(ensembleRef_.activite().isPermanente()) {
                actionBarTitrePourcentage_.pourcentage().setVisibility(View.GONE);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBarTitrePourcentage_.setActionBar(actionBar);
                actionBarTitrePourcentage_.titre().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("", "Click on toolbar");
                        // Tapping the title sends the fragment to set 0.
                        navigationArborescenceFragment_.gotoEnsemble(0);
                    }
                });
            }

            // Runs after ensembleRef_ is read, since updateAvancement dereferences it.
            updateAvancement();
        }


        FragmentManager fm = getFragmentManager();
        // Reuses the fragment already in the container, as after a recreation, and only otherwise
        // builds one from ensembleRef_.
        navigationArborescenceFragment_ = (NavigationArborescenceFragment)getFragmentManager().findFragmentById(R.id.navigationArborescenceFragmentLayout);


        if(navigationArborescenceFragment_ == null) {
            navigationArborescenceFragment_ = NavigationArborescenceFragment.newInstance(ensembleRef_);
            fm.beginTransaction()
                    .replace(R.id.navigationArborescenceFragmentLayout, navigationArborescenceFragment_)
                    .commit();
        }

        // Registering last means the event handlers only run once navigationArborescenceFragment_
        // and the action bar helper, which they use, are set.
        EventBus.getDefault().register(this);
        Log.i("DEBUG", "MainNavigationActivity.onCreate");
    }

    @Subscribe
    public void onEvent(Evenement.RafraichirObservationsBadge evRafraichirObservationsBadge) {
        // Recounts observations for the fragment's current set, as set-type records.
        EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
        observationsBadge_.setNbObservations(ensembleRef.activite(), ensembleRef.id(), SaisieRef.TYPE_ENSEMBLE);
    }

    @Subscribe
    public void onEvent(Evenement.UpdateInstructionButtonVisibility evUpdateInstructionButtonVisibility) {
        EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
        View instructionsButton = navigation_.findViewById(R.id.navigation_instructions);
        // Hides the instructions item when the current set's instructions are empty and shows it
        // otherwise.
        if(ensembleRef.instructions().equals("")) {
            instructionsButton.setVisibility(View.GONE);
        } else {
            instructionsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to this destroyed activity.
        EventBus.getDefault().unregister(this);
        Log.i("DEBUG", "MainNavigationActivity.onDestroy");
    }

    @Override
    public void onNewIntent (Intent intent) {
        if(intent != null) {
            // Kept as the activity's intent, which onCreate reads again when it is recreated.
            setIntent(intent);
            // Updates both the stored set and the fragment, then the percentage, without
            // recreating the screen.
            ensembleRef_ = (EnsembleRef)intent.getSerializableExtra("ensembleRefIntent");
            navigationArborescenceFragment_.setEnsembleRef(ensembleRef_);
            updateAvancement();
        }
    }

    protected void updateAvancement() {
        // Example: a progress of 42 is shown as "42%".
        int pourcentage= ensembleRef_.activite().avancement(0).pourcentageAvancement();
        actionBarTitrePourcentage_.setPourcentage(pourcentage+ "%");
    }

    @Subscribe
    public void onEvent(Evenement.RafraichirAvancement evRafraichirAvancement) {
        // Recomputed from ensembleRef_, not from the fragment's current set.
        updateAvancement();
    }

}
