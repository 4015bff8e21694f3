/*
 * Provides the shared main screen for subclasses. onCreate builds the toolbar, the navigation
 * drawer, the drawer's transfer switch and the toolbar search field, and calls the subclass's
 * createFragments before wiring the search. Subclasses supply loading, searching and ending of
 * memorised activities through the abstract methods, and rafraichir chains the three loaders. The
 * transfer switch state lives in three places that switchFilEauChanged keeps in step: the widget,
 * Globale and PreferencesGlobales. The activity registers with the default EventBus in onCreate
 * and unregisters in onDestroy, so it receives CurrentActiviteMemoriseeChanged events only between
 * those two calls.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.Vue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseMainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, View.OnCreateContextMenuListener {

  /**
   * Token read from the "jetonIntent" extra in onCreate. It is an empty string when there is no
   * intent, and null when the intent lacks that extra, since getStringExtra returns null for a
   * missing key.
   */
  protected String jeton_;

  // Drawer
  private NavigationView navigationView_;
  /**
   * Switch inside the action view of the nav_mode_transfert drawer item. A drawer click on that
   * item flips it through toggleSwitchFilEau, and the change listener then runs
   * switchFilEauChanged.
   */
  private Switch switchFilEau_;

  protected abstract void loadNouvellesActivites();

  protected abstract void loadActivitesPlanifiees();

  protected abstract void loadActiviteEnCoursPermanentes();

  protected abstract void terminerActiviteMemorisee(ActiviteMemoriseeRef activiteMemoriseeRef);

  protected abstract void rechercher(String rechercheStr);

  protected abstract void createFragments();

  /**
   * Reloads the three lists in a fixed order: permanent in-progress activities first, then planned
   * ones, then new ones.
   */
  protected void rafraichir() {
    loadActiviteEnCoursPermanentes();
    loadActivitesPlanifiees();
    loadNouvellesActivites();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Tool bar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Navigation drawer
    DrawerLayout drawer_ = (DrawerLayout) findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer_, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    // The toggle must be the drawer listener, and syncState must run after that, so the toolbar
    // icon matches whether the drawer is open or closed.
    drawer_.setDrawerListener(toggle);
    toggle.syncState();

    navigationView_ = (NavigationView) findViewById(R.id.nav_view);
    navigationView_.setNavigationItemSelectedListener(this);

    // Fil eau
    Menu navigationMenu = navigationView_.getMenu();
    MenuItem transfertMenuItem = navigationMenu.findItem(R.id.nav_mode_transfert);
    switchFilEau_ = (Switch) transfertMenuItem.getActionView().findViewById(R.id.filedeleau);

    // The saved preference seeds both the switch and Globale before the listener is attached.
    // Setting the initial state therefore does not call switchFilEauChanged and starts no
    // transfer.
    boolean switchChecked = PreferencesGlobales.transfertFilEau(this);
    switchFilEau_.setChecked(switchChecked);
    Globale.setTranfertFilEau(switchChecked);
    switchFilEau_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switchFilEauChanged();
      }
    });

    Intent intent = getIntent();

    // Mise à jour de l'entête du drawer avec les extras passés par l'Intent
    jeton_ = "";

    if (intent!=null) {
      // Header text is filled only when the drawer has a header and both text views are found. The
      // token below is read whenever an intent exists.
      if (navigationView_.getHeaderCount() > 0) {
        View headerLayout = navigationView_.getHeaderView(0);

        TextView prenomNomTextView = (TextView) headerLayout.findViewById(R.id.prenomNomTextView);
        TextView serviceTextView = (TextView) headerLayout.findViewById(R.id.serviceTextView);
        if (prenomNomTextView != null && serviceTextView != null) {
          prenomNomTextView.setText(intent.getStringExtra("prenomNomIntent"));
          serviceTextView.setText(intent.getStringExtra("serviceIntent"));
        }
      }

      jeton_ = intent.getStringExtra("jetonIntent");
    }

    // Runs after jeton_ is set, so subclasses can use the token while building their fragments.
    createFragments();

    // RECHERCHE
    final EditText rechercherEdit = toolbar.findViewById(R.id.rechercherEdit);
    rechercherEdit.setSingleLine(true);
    rechercherEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    rechercherEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the keyboard's search action or a hardware Enter key runs the search. Returning
        // true consumes the event, and false leaves other editor actions to their default
        // handling.
        boolean handledActionId = actionId == EditorInfo.IME_ACTION_SEARCH;
        boolean handledEnterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        boolean enter = handledActionId || handledEnterKey;
        if (enter) {
          String rechercheStr = rechercherEdit.getText().toString();
          BaseMainActivity.this.rechercher(rechercheStr);
          Vue.hideSoftInput(BaseMainActivity.this);
          return true;
        }
        return false;
      }
    });
    // Keeps the soft keyboard hidden when the window gains focus, so it appears only when the
    // search field is tapped.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Tapping the image runs the same search as the keyboard action, using the field's current
    // text, and then hides the keyboard.
    ImageView rechercherImageView = (ImageView)toolbar.findViewById(R.id.rechercherImage);
    rechercherImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String rechercheStr = rechercherEdit.getText().toString();
        BaseMainActivity.this.rechercher(rechercheStr);
        Vue.hideSoftInput(BaseMainActivity.this);
      }
    });
    // FIN RECHERCHE

    EventBus.getDefault().register(this);

    // The end-activity control state is set once at startup and again on each
    // CurrentActiviteMemoriseeChanged event through onEvent.
    enableOrDisableTerminerActiviteEncours();

    // The SMS singleton receives this activity before loadPreferences is called on it.
    SMS.instance().setApp(this);
    SMS.instance().loadPreferences();

    // The permanent background transfer is started on every creation, whatever the switch says.
    // The switch only drives startBackgroundTransfer and stopBackgroundTransfer.
    Globale.instance().startBackgroundTransferPermanente(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Called by the switch listener after the checked state changes. It reads the widget rather than
   * the callback argument, updates Globale and the saved preference, and then starts or stops the
   * background transfer to match.
   */
  protected void switchFilEauChanged() {
    boolean switchChecked = switchFilEau_.isChecked();
    Globale.setTranfertFilEau(switchChecked);
    PreferencesGlobales.setTransfertFilEau(this, switchChecked);
    if (switchChecked) {
      Log.i("FIL-EAU", "Activé");
      Globale.instance().startBackgroundTransfer(this);
    }
    else {
      Log.i("FIL-EAU", "Désactivé");
      Globale.instance().stopBackgroundTransfer();
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first. Only when the drawer is already closed is back handled
    // normally.
    DrawerLayout drawer_ = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer_.isDrawerOpen(GravityCompat.START)) {
      drawer_.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      Intent intent = new Intent(this, PreferencesActivity.class);
      startActivity(intent);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Each branch handles one drawer entry, and unknown ids fall through. In every case the drawer
   * is closed and true is returned, so the item counts as handled. Deconnexion only finishes this
   * activity.
   */
  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.nav_rafraichir) {
      rafraichir();
    } else if (id == R.id.nav_mode_transfert) {
      toggleSwitchFilEau();
    } else if (id == R.id.nav_changer_password) {
      FragmentManager fm = getFragmentManager();
      ChangePasswordDialogFragment changePasswordDialogFragment =
              ChangePasswordDialogFragment.newInstance(
                      getString(R.string.password_modification_title));
      // Uses the platform FragmentManager because ChangePasswordDialogFragment extends
      // android.app.DialogFragment.
      changePasswordDialogFragment.show(fm, "changePasswordDialog");       // Ouverture du popup
    } else if (id == R.id.nav_dispo_sms) {
      Intent intent = new Intent(this, ProfilActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_deconnexion) {
      this.finish();
    } else if (id == R.id.tuto_video) {
      showTutoVideo();
    }

    DrawerLayout drawer_ = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer_.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Flipping the switch fires its change listener, which does the actual state update in
   * switchFilEauChanged.
   */
  protected void toggleSwitchFilEau() {
    boolean switchChecked = switchFilEau_.isChecked();
    switchFilEau_.setChecked(!switchChecked);
  }

  protected void showTutoVideo() {
    Uri uri = Uri.parse("https://www.fieldapp.example/tuto/application_smartphone.mp4");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The typed ACTION_VIEW intent lets an installed video player open the mp4.
    intent.setDataAndType(uri, "video/mp4");
    startActivity(intent);
  }

  /**
   * Subscribes on the default EventBus while the activity is registered between onCreate and
   * onDestroy.
   */
  @Subscribe
  public void onEvent(Evenement.CurrentActiviteMemoriseeChanged event) {
    enableOrDisableTerminerActiviteEncours();
  }

  void enableOrDisableTerminerActiviteEncours() {
  }
}
