/*
 * Shows an entry screen for one element or one set of elements, both passed as serializable intent
 * extras, by hosting a SaisieFragment under a bottom navigation bar. onCreate reads the extras,
 * sets the title from the memorized activity's name, reuses the fragment already attached to the
 * layout or creates one, then registers on the default EventBus. When an element is given it wins
 * over the set for the title and the fragment, and only an element drives the observations badge
 * and the instructions button. The registration made in onCreate is dropped in onDestroy, so badge
 * refresh events reach the activity only between the two.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SaisieActivity extends AppCompatActivity {
   /**
    * Set of elements to enter; used only when no element is given.
    */
   private EnsembleRef ensembleRef_;
   private ElementRef elementRef_;
   /**
    * Read from the intent; when true, the validate button also closes the screen.
    */
   private boolean finishOnValidate_ = false;

   private SaisieFragment saisieFragment_;
   /**
    * Badge counting observations; updated only when an element is given.
    */
   private ObservationsBadge observationsBadge_;

   /**
    * Each handled item returns true so the bar shows it as selected; unknown ids return false.
    */
   private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener_ =
           new BottomNavigationView.OnNavigationItemSelectedListener() {
               @Override
               public boolean onNavigationItemSelected(MenuItem item) {
                   final int id = item.getItemId();
                   if (id == R.id.saisie_monter) {
                       // Validates before moving up so the current entries are kept.
                       saisieFragment_.valider();
                       saisieFragment_.monter();
                       return true;
                   } else if (id == R.id.saisie_valider) {
                       saisieFragment_.valider();
                       if (finishOnValidate_)
                           finish();
                       return true;
                   } else if (id == R.id.saisie_instructions) {
                        Intent i = new Intent(SaisieActivity.this,InstructionsActivity.class);
                        // Only the element is passed on; with a set alone the extra is null.
                        i.putExtra("elementRefIntent",elementRef_);
                        startActivity(i);
                       return true;
                    } else if (id == R.id.saisie_observations) {
                        Intent i = new Intent(SaisieActivity.this,ObservationsActivity.class);
                        i.putExtra("elementRefIntent",elementRef_);
                        startActivity(i);
                        return true;
                    } else if (id == R.id.navigation_home) {
                       Intent i = new Intent(SaisieActivity.this, MainActivity.class);
                       startActivity(i);
                       // Closes this screen after opening the home screen so it is not left on the
                       // back stack.
                       finish();
                       return true;
                   }
                   return false;
               }
           };


   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saisie);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.saisieNavigation);
        // The whole bar starts hidden; the listener and item visibility set below still apply if
        // it is shown later.
        navigation.setVisibility(View.GONE);

       navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);
       BottomNavigationViewHelper.removeShiftMode(navigation);

       View observationsView = navigation.findViewById(R.id.saisie_observations);
       observationsView.setVisibility(View.GONE); // On cache la vue des observations

       // On charge le badge pour l'icône de la vue des Observations
       observationsBadge_ = new ObservationsBadge(navigation, 3);

       Intent intentSaisie = getIntent();
       if (intentSaisie != null) {
           // Récupération de l'élément ou de l'ensemble d'éléments à saisir
           elementRef_ = (ElementRef) intentSaisie.getSerializableExtra("elementRefIntent");
           ensembleRef_ = (EnsembleRef) intentSaisie.getSerializableExtra("ensembleRefIntent");
           // A missing extra means false, so the screen stays open after validation.
           finishOnValidate_ = intentSaisie.getBooleanExtra("finishOnValidateSaisieIntent", false);
           String title = "";

           // Element first: if both extras are present the title comes from the element's
           // activity; if neither is, the title stays empty.
           if (elementRef_ != null) {
               title = elementRef_.activite().nom();
           }
           else if (ensembleRef_ != null) {
               title = ensembleRef_.activite().nom();
           }
           setTitle(title);
       }

       FragmentManager fragmentManager = getFragmentManager();

       // After recreation the framework may already have restored the fragment, so a new one is
       // built only when none is found, avoiding two stacked copies.
       saisieFragment_ = (SaisieFragment) fragmentManager.findFragmentById(R.id.saisieFragmentLayout);
       if (saisieFragment_ == null) {
           // Création du fragment
           if (elementRef_ != null) {
               saisieFragment_ = SaisieFragment.newInstance(elementRef_);
           }
           else if (ensembleRef_ != null) {
               saisieFragment_ = SaisieFragment.newInstance(ensembleRef_);
           }

           // Stays null when neither extra was given, in which case no fragment is added.
           if (saisieFragment_ != null) {
               // Ajout du fragment dans la vue
               fragmentManager.beginTransaction()
                       .replace(R.id.saisieFragmentLayout, saisieFragment_)
                       .commit();
           }

       }

       // Registered before the first badge update so later RafraichirObservationsBadge posts are
       // received.
       EventBus.getDefault().register(this);

       updateObservationsBadge();

       View instructionsView = navigation.findViewById(R.id.saisie_instructions);
       // On masque le bouton d'instructions si l'élément n'a pas d'instructions
       if (elementRef_ != null) {
           // An empty instructions text hides the button and any other text shows it; with no
           // element the button keeps its layout visibility.
           String varInstructions = elementRef_.instructions();
           if (varInstructions.equals(""))
               instructionsView.setVisibility(View.GONE);
           else
               instructionsView.setVisibility(View.VISIBLE);
       }
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
        // Matches the register in onCreate; without it the bus would keep a reference to the
        // destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    protected void updateObservationsBadge() {
       // Counts observations stored for this element's entry; does nothing for a set.
       if (elementRef_ != null) {
           observationsBadge_.setNbObservations(elementRef_.activite(),
                   elementRef_.idElement(),
                   SaisieRef.TYPE_ELEMENT);
       }
    }

    /**
     * Posted among others by SimpleObservationFragment after saving an observation or deleting a
     * photo.
     */
    @Subscribe
    public void onEvent(Evenement.RafraichirObservationsBadge event)
    {
       updateObservationsBadge();
    }
}
