/*
 * Drives the tablet screen of a collection activity: a tree navigation fragment sits beside a
 * content area whose fragment is swapped by tag, and the screen reacts to EventBus events posted
 * by those fragments and by other code. onCreate reads the EnsembleRef from the launching intent,
 * builds the action bar through the subclass factory, attaches or reuses the tree fragment,
 * registers on EventBus and builds the location client only when the activity has a GPS
 * coordinates element. onStart looks up and wires both copies of the menu buttons, onResume
 * recomputes the layout for the orientation, enables NFC foreground dispatch and connects
 * location, and onPause undoes both. Each back stack change re-runs a chain that sets layout
 * weights, then button visibility and opacity from the current fragment tag, then picks the
 * horizontal or vertical menu. Tag intents, barcode results and location fixes become events or
 * saved values, steered by flags and fields that earlier events set.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.vision.barcode.Barcode;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;
import com.ixrira.noyau.Vue;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class TabletteActivityBase extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Rebuilt by startLocationUpdates on every successful connection, so it only holds the
     * settings of the latest request.
     */
    private LocationRequest locationRequest;
    /**
     * Stays null unless buildGoogleApiClient ran, which onCreate does only for activities with a
     * GPS coordinates element; demarrerGPS, arreterGPS and the permission result all check for
     * null first.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Holds the last known fix read in onConnected; it may be null when the provider has no cached
     * position.
     */
    private Location location;

    /**
     * Location permissions still missing when buildGoogleApiClient ran. onRequestPermissionsResult
     * walks this same list to find refusals, so it must be filled before the request is sent.
     */
    private ArrayList<String> permissionsToRequest;

    /**
     * Refusals from the latest permission answer only; the rationale dialog re-requests exactly
     * these.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();

    /**
     * Wanted permissions; buildGoogleApiClient appends both location permissions on each call.
     */
    private ArrayList<String> permissions = new ArrayList<>();

    // Request code to use when launching the resolution activity
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Bundle keys pairing onSaveInstanceState with onRestoreInstanceState; a key changed in one
     * place must change in the other or the restored value falls back to the Bundle default (0 or
     * false).
     */
    private static final String BUNDLE_TABLETTE_FRAGMENT_MODE = "tabletteFragmentMode";
    private static final String BUNDLE_ALWAYS_ARBORESCENCE_LANDSCAPE = "alwaysAbrorescenceLandscape";
    private static final String BUNDLE_ALWAYS_ARBORESCENCE_PORTRAIT = "alwaysArborescenceLandscapePortrait";
    private static final String BUNDLE_SHOW_DIALOG_IF_100_PERCENT = "showDialogIf100Percent";
    private static final String BUNDLE_SAISIE_CODE_BARRE = "saisie_code_barre";
    private static final String BUNDLE_IS_RECHERCHER_PAR_CODE_BARRE = "isRechercher_par_code_barre";

    /**
     * Only NDEF messages of this MIME type are handed to the text reader in readRFIDTexte.
     */
    private static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Alpha given to menu buttons that have nothing to do. It only dims them: clicks still reach
     * the listeners, which run their own checks on the current fragment.
     */
    private static final float OPACITY_HV_MENU_BUTTON_DISABLED = 0.3f;

    /**
     * Subclass factory for the action bar wrapper; onCreate calls it once, before anything reads
     * actionbar_layout_.
     */
    protected abstract TabletteActionBarBase newActionBar();

    /**
     * Tags passed to each content transaction and compared with the tag of the fragment found in
     * tabletteFragmentLayout, which decides where every menu click goes. TAG_FRAGMENT_LOGO_CMD is
     * package-visible.
     */
    private static final String TAG_FRAGMENT_NAVIGATION_GRAPHIQUE = "navigationGraphiqueFrag";
    final static String TAG_FRAGMENT_LOGO_CMD = "logoCMDFrag";
    private static final String TAG_FRAGMENT_SAISIE = "saisieFrag";
    private static final String TAG_FRAGMENT_OBSERVATIONS = "observationsFrag";
    private static final String TAG_FRAGMENT_INSTRUCTIONS = "instructionsFrag";
    private static final String TAG_FRAGMENT_OBSERVATIONS_SAISIE = "observationSaisieFrag";
    private static final String TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR = "observationPhotoEditorFrag";

    /**
     * Name under which the main content screens are pushed. Popping it inclusive before a replace
     * removes the previous named entry and any unnamed instruction or photo editor entries above
     * it, so older screens do not pile up.
     */
    private final String BACK_STACK_NAME = "backstackNameDefaut";

    /**
     * Whether the tree stays beside the content in landscape; toggled by the tree button, saved
     * across recreation, and true until the user hides the tree.
     */
    private boolean always_arborescence_landscape_ = true;

    /**
     * Portrait counterpart: when true the tree is shown full screen for generic content, when
     * false the content takes the whole screen.
     */
    private boolean always_arborescence_portrait_ = true;

    /**
     * One-shot guard for the completion dialog: cleared once the dialog appears, set again as soon
     * as progress is no longer complete, so each return to 100% shows it once.
     */
    private boolean showDialogIf100Percent_ = true;

    /**
     * Set by the transfer-and-delete callback just before finish(); onPause then deletes the
     * activity through supprimerActiviteIf.
     */
    private boolean supprimerActivite_ = false;

    /**
     * Horizontal menu buttons. Each has a twin in the vertical menu below; every visibility, alpha
     * and listener call is applied to both, so switching menus never needs a recompute.
     */
    private ImageView hBasPlusImageView_;
    private ImageView hDroitePlusImageView_;
    private ImageView hMonterImageView_;
    private ImageView hMessageImageView_;
    private ImageView hObservationView_;
    private ImageView hInstructionImageView_;
    private ImageView hSuivantImageView_;
    private ImageView hCorbeilleImageView_;

    /**
     * Vertical menu twins of the buttons above, looked up and wired in the same onStart calls.
     */
    private ImageView vBasPlusImageView_;
    private ImageView vDroitePlusImageView_;
    private ImageView vMonterImageView_;
    private ImageView vMessageImageView_;
    private ImageView vObservationView_;
    private ImageView vInstructionImageView_;
    private ImageView vSuivantImageView_;
    private ImageView vCorbeilleImageView_;

    /**
     * Action bar wrapper from newActionBar; it receives title, progress percentage and
     * connectivity icon.
     */
    private TabletteActionBarBase actionbar_layout_;
    /**
     * Tree toggle button taken from the action bar; a click calls toggleAffichageArborescence.
     */
    protected ImageView afficherArborescenceImageView_;

    /**
     * Saisie that the next barcode result fills; null means the scan is a search instead. Cleared
     * after every barcode result, successful or not.
     */
    private SaisieRef saisieCodeBarre_ = null;
    /**
     * Set when a scan was launched with no target saisie, so onActivityResult turns the code into
     * a search event.
     */
    private boolean isRechercherParCodeBarre_ = false;

    /**
     * Transfer started from the completion dialog; it is told onFragmentDetached on pause.
     */
    private BaseAccueilFragment.TransferTask transferTask_ = null;

    /**
     * Set by the LireRFID event so the next tag serial goes to rfidReaderTask_ instead of a
     * search; readRFIDSerialNumber clears it after each intent, so one request reads one tag.
     */
    private boolean flagReadRFID_ = false;
    /**
     * Set by the LireNFCTexte event; onNewIntent tests it first, so a pending text read takes
     * priority over serial handling. Cleared after each text intent.
     */
    private boolean flagReadRFIDText_ = false;
    /**
     * Saisie the pending serial read is for; it is handed to the RFIDReader it creates.
     */
    private SaisieRef saisieRFID_ = null;
    /**
     * Serial reader task from the latest LireRFID event; onDestroy notifies and drops it.
     */
    private RFIDReader rfidReaderTask_ = null;

    /**
     * Progress dialog shown while waiting for a text tag; onNewIntent stops it when the tag
     * arrives.
     */
    private ProgressDialogAsyncTask<Void, Void, Void> progressDialogAsyncTask = null;

    private TexteNFCReaderTask texteNFCReaderTask_ = null;

    /**
     * One of the three mode constants below; saved across recreation and read by modePaysage to
     * reapply the landscape layout.
     */
    private int tablette_fragment_mode_ = TABLETTE_FRAGMENT_MODE_NORMAL_SCREEN;

    /**
     * Layout modes: content beside the tree, content alone, tree alone. Each is set only when the
     * view actually carries LinearLayout params, so the value follows the weight really applied.
     */
    private static final int TABLETTE_FRAGMENT_MODE_NORMAL_SCREEN = 0;

    private static final int TABLETTE_FRAGMENT_MODE_FULL_SCREEN = 1;

    private static final int ARBORESCENCE_FRAGMENT_MODE_FULL_SCREEN = 2;

    /**
     * Taken from the launching intent in onCreate; when the extra is absent onCreate returns
     * early. Most menu, search and progress code reads it without a null check.
     */
    private EnsembleRef ensembleRef_;

    /**
     * Fragment references; restoreFragments relinks the content ones by tag after recreation and
     * each show method replaces its own. A field may point at a fragment no longer on screen,
     * which is why dispatch code first checks the tag of the fragment actually in
     * tabletteFragmentLayout.
     */
    private TabletteNavigationArborescenceFragment navigationArborescenceFragment_;

    private TabletteNavigationGraphiqueFragment navigationGraphiqueFragment_;

    private TabletteFragmentLogoCMDWithButtons logoCMDFragment_;

    private TabletteSaisieFragment saisieFragment_;

    private ObservationsFragment observationsFragment_;

    private InstructionsFragment instructionsFragment_;

    private ObservationSaisieFragment observationSaisieFragment_;

    private ObservationPhotoEditorFragment observationPhotoEditorFragment_;

    /**
     * Added in onCreate; every push or pop re-runs detectOrientation and the smartphone portrait
     * check.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Returns true here; arborescenceOrContentsFullScreen and
     * ifSmartphonePortraitWhenFragmentChange choose between tablet and phone behaviour from it,
     * and a subclass can override it.
     */
    public boolean isTablette()
    {
        return true;
    }

    /**
     * Asks for the missing location permissions on API 23+ and builds the client with this
     * activity as connection and failure listener. It does not connect: demarrerGPS in onResume
     * does, and an all-granted answer connects in onRequestPermissionsResult.
     */
    protected void buildGoogleApiClient() {
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Kept in the field so the permission answer is checked against the same list that was
        // requested.
        permissionsToRequest = permissionsToRequest(permissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest.size() > 0)
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        }
        // Only the location services API is added; onConnected and onConnectionFailed are the
        // callbacks.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

    }

    /**
     * Keeps wanted permissions that hasPermission reports as missing. Below API 23 hasPermission
     * is always true, so the result is empty and no request is made.
     */
    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    /**
     * check permission is granted
     */
    private boolean hasPermission(String permission) {
        // Runtime permissions exist from API 23; before that they are granted at install, so any
        // older device counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * demarrer le GPS
     */
    protected void demarrerGPS() {
        // Connecting is asynchronous; onConnected runs once it succeeds. Without a built client
        // this does nothing.
        if (googleApiClient != null ) {
            googleApiClient.connect();
        }
    }

    /**
     * stop GPS
     */
    protected void arreterGPS() {
        // Updates were registered with this activity as listener, so they are removed before
        // disconnecting; when not connected there is nothing to undo.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Method to verify google play services on the device
     * */
    protected void verifierPlayServices() {
        // Called on every resume; the check may itself show a resolution dialog or finish the
        // activity, and this method only adds a log line.
        if (!checkPlayServices()) {
          Log.i("GPS","You need to install Google Play Services to use the App properly");
        }
    }
    /**
     * Verify Google Play Services
     * */
    private boolean checkPlayServices() {
        // Three outcomes: success returns true; a user-resolvable error shows the Play Services
        // dialog with PLAY_SERVICES_RESOLUTION_REQUEST and returns false; any other error finishes
        // the activity and returns false. That request code reaches onActivityResult and goes to
        // super, since only RC_BARCODE_CAPTURE is handled there.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
                if (errorDialog != null)
                    errorDialog.show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private void notifyGPSCoordinates(Location location) {
        // Latitude and longitude are posted on the default bus, so every registered subscriber
        // receives each fix.
        Evenement.CoordonneesGPS coord = new Evenement.CoordonneesGPS(location.getLatitude(), location.getLongitude());
        EventBus.getDefault().post(coord);
    }

    // -------------------------------------------------------------
    //  Début interface ConnectionCallbacks
    // -------------------------------------------------------------
    @Override
    public void onConnected(Bundle arg0) {
        // Either fine or coarse permission is enough; only when both are denied does the method
        // return, leaving no location updates running.
        if (
             ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The cached fix is posted at once so subscribers get a position before the first periodic
        // update.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (location != null) {
            Log.i("GPS","Latitude : " + location.getLatitude() + "\nLongitude : " + location.getLongitude());
            notifyGPSCoordinates(location);
        }
        // Periodic updates start after the cached fix, on every connection, including
        // reconnections after onResume.
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        // High accuracy with 5000 ms interval and fastest interval: a fix is requested every 5 s
        // and none is accepted sooner.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Veuillez autoriser l'application à accéder au service de localisation.", Toast.LENGTH_SHORT).show();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }


    /**
     * Suspension and failure are not handled; a new connection is only tried by the next
     * demarrerGPS from onResume.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
    }
    // -------------------------------------------------------------
    //  Fin interface ConnectionCallbacks
    // -------------------------------------------------------------

    // -------------------------------------------------------------
    //  Début interface OnConnectionFailedListener
    // -------------------------------------------------------------

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }
    // -------------------------------------------------------------
    //  Fin interface OnConnectionFailedListener
    // -------------------------------------------------------------

    // -------------------------------------------------------------
    //  Début interface LocationListener
    // -------------------------------------------------------------

    @Override
    public void onLocationChanged(Location location) {
        // Each update is logged and posted the same way as the cached fix in onConnected.
        if (location != null) {
            Log.i("GPS", "Latitude : " + location.getLatitude() + "\nLongitude : " + location.getLongitude());
            notifyGPSCoordinates(location);
        }
    }

    /**
     * Request code the permission answer is matched against in onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_RESULT = 1011;
    /**
     * Milliseconds: 5 * 1000 = 5000, so 5 seconds for both the wanted and the fastest interval.
     */
    private static final long UPDATE_INTERVAL = 5 * 1000;
    private static final long FASTEST_INTERVAL = 5 * 1000;
    /**
     * Request code for the barcode capture activity, matched in onActivityResult.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location permission request is handled; other request codes fall through the
        // switch with no effect.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                // The outcome is read back with hasPermission rather than from grantResults, and
                // only this answer's refusals are kept.
                permissionsRejected.clear();
                for (String perm : permissionsToRequest) {
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }

                // With refusals, the rationale dialog appears only when the system says a
                // rationale should be shown for the first refused permission; otherwise nothing is
                // done and the client is not connected here.
                if (permissionsRejected.size() > 0) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // OK re-requests just the refused permissions, which brings the answer
                        // back into this method; Cancel closes the dialog without asking again.
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            new AlertDialog.Builder(TabletteActivityBase.this).
                                    setMessage("Cette activité nécessite le service de localisation. Veuillez autoriser l'application à accéder au service de localisation.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .create()
                                    .show();

                            // Ends handling once the dialog is up; it only skips the break.
                            return;
                        }
                    }


                } else {
                    // All permissions granted: connecting now leads to onConnected and the start
                    // of updates.
                    if (googleApiClient != null) {
                        googleApiClient.connect();
                    }
                }

                break;

        }

    }

    /**
     * False without ensembleRef_; onCreate uses the answer to decide whether location is built at
     * all.
     */
    private boolean yaElementCoordonneesGPS() {
        return ensembleRef_ != null ? ensembleRef_.activite().yaElementCoordonnesGPS() : false;
    }

    /**
     * Only acts on a phone held in portrait, which never happens while isTablette returns true.
     * Called from onResume and from each back stack change.
     */
    void ifSmartphonePortraitWhenFragmentChange() {
        if (! isTablette() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FragmentManager fm = getFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
            if (currentFragment != null) {
                String currentFragmentTag = currentFragment.getTag();

                // Si l'activité ne dispose pas d'une arborescence permanente
                // et que le fragment en cours n'est ni le logo CMD ni la navigation graphique
                if (always_arborescence_portrait_  &&
                        !currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD) &&
                        !currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                   // With the portrait tree preference on, any content other than the logo or
                   // graphical screen takes the whole screen, hiding the tree.
                   tabletteFragmentFullScreen();
                }
            }

        }
    }

    private void handleBoutonMenuOpacity() {
        // Every button starts at full opacity; the current fragment tag then lowers some of them,
        // and the computed values go to both menu copies.
        float messageOpacity = 1.0f;
        float observationOpacity = 1.0f;
        float suivantOpacity = 1.0f;
        float instructionsOpacity = 1.0f;

        float corbeilleOpacity = 1.0f;

        float monterOpacity = 1.0f;

        boolean yaInstruction = false;

        boolean isPhotoEditor = false;

        boolean show_bouton_monter = true;

        FragmentManager fm = getFragmentManager();
        Fragment currentTabletteFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
        if (currentTabletteFragment != null) {
            String currentFragmentTag = currentTabletteFragment.getTag();
            if (currentFragmentTag.equals(TAG_FRAGMENT_SAISIE)) {
                if (saisieFragment_ != null) {
                    // The instructions button is lit only when the current fragment reports
                    // instructions, which the instruction click listener checks too.
                    yaInstruction = saisieFragment_.yaInstruction();
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                // On devrait toujours avoir une non nullité ici, mais on teste.
                if (navigationGraphiqueFragment_ != null) {
                    yaInstruction = navigationGraphiqueFragment_.yaInstruction();

                    // Ensemble id 0 is the one the title click returns to; there the up button is
                    // dimmed because the screen is already at that level.
                    if (navigationGraphiqueFragment_.ensemble() != null &&
                            navigationGraphiqueFragment_.ensemble().id() == 0) {
                        show_bouton_monter = false;
                    }
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                if (logoCMDFragment_ != null) {
                    yaInstruction = logoCMDFragment_.yaInstruction();

                    if (logoCMDFragment_.ensemble() != null &&
                            logoCMDFragment_.ensemble().id() == 0) {
                        show_bouton_monter = false;
                    }
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_INSTRUCTIONS)) {
                // On the instructions screen, observation and next are dimmed, and instructions
                // itself is too since yaInstruction stays false. Example: instructions,
                // observation, next and bin at 0.3; message and up at 1.0.
                if (instructionsFragment_ != null) {
                    observationOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
                    suivantOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR)) {
                isPhotoEditor = true;
            }
        }

        if (yaInstruction) {
            instructionsOpacity = 1.0f;
        } else {
            instructionsOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
        }

        // The bin is lit only in the photo editor, where the message button is dimmed; everywhere
        // else the bin is dimmed.
        if (isPhotoEditor) {
            corbeilleOpacity = 1.0f;
            messageOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
        } else {
            corbeilleOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
        }
        if (show_bouton_monter) {
            monterOpacity = 1.0f;
        } else {
            monterOpacity = OPACITY_HV_MENU_BUTTON_DISABLED;
        }

        // Horizontal
        hInstructionImageView_.setAlpha(instructionsOpacity);
        hMessageImageView_.setAlpha(messageOpacity);
        hObservationView_.setAlpha(observationOpacity);
        hSuivantImageView_.setAlpha(suivantOpacity);
        hCorbeilleImageView_.setAlpha(corbeilleOpacity);
        hMonterImageView_.setAlpha(monterOpacity);

        // Vertical
        vInstructionImageView_.setAlpha(instructionsOpacity);
        vMessageImageView_.setAlpha(messageOpacity);
        vObservationView_.setAlpha(observationOpacity);
        vSuivantImageView_.setAlpha(suivantOpacity);
        vCorbeilleImageView_.setAlpha(corbeilleOpacity);
        vMonterImageView_.setAlpha(monterOpacity);
    }

    private void handleBoutonMenuVisibity() {
        // Without a content fragment nothing is changed. ensembleRef_ must be set, as it is read
        // without a check.
        FragmentManager fm = getFragmentManager();
        Fragment currentTabletteFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
        if (currentTabletteFragment == null)
            return;

        String currentFragmentTag = currentTabletteFragment.getTag();
        // Inspection mode applies only to the logo screen of an activity whose properties say
        // inspection; it swaps the navigation buttons for the add-child and add-sibling buttons.
        boolean isModeInspection = ensembleRef_.activite().proprietes().inspection() && currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD);

        if (isModeInspection) {
            hInstructionImageView_.setVisibility(View.GONE);
            vInstructionImageView_.setVisibility(View.GONE);

            hBasPlusImageView_.setVisibility(View.VISIBLE);
            vBasPlusImageView_.setVisibility(View.VISIBLE);
            hDroitePlusImageView_.setVisibility(View.VISIBLE);

            vDroitePlusImageView_.setVisibility(View.VISIBLE);

            hMonterImageView_.setVisibility(View.GONE);
            vMonterImageView_.setVisibility(View.GONE);
            hSuivantImageView_.setVisibility(View.GONE);
            vSuivantImageView_.setVisibility(View.GONE);
            hCorbeilleImageView_.setVisibility(View.GONE);
            vCorbeilleImageView_.setVisibility(View.GONE);
        } else {

            hInstructionImageView_.setVisibility(View.VISIBLE);
            vInstructionImageView_.setVisibility(View.VISIBLE);

            hBasPlusImageView_.setVisibility(View.GONE);
            vBasPlusImageView_.setVisibility(View.GONE);
            hDroitePlusImageView_.setVisibility(View.GONE);

            vDroitePlusImageView_.setVisibility(View.GONE);

            hMonterImageView_.setVisibility(View.VISIBLE);
            vMonterImageView_.setVisibility(View.VISIBLE);
            hSuivantImageView_.setVisibility(View.VISIBLE);
            vSuivantImageView_.setVisibility(View.VISIBLE);
            hCorbeilleImageView_.setVisibility(View.VISIBLE);
            vCorbeilleImageView_.setVisibility(View.VISIBLE);
        }

        // Graphical and instruction screens show observation in place of message; other screens
        // outside inspection show message. In inspection mode neither branch runs, so these two
        // buttons keep their previous state.
        if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE) ||
                currentFragmentTag.equals(TAG_FRAGMENT_INSTRUCTIONS)) {
            hMessageImageView_.setVisibility(View.GONE);
            hObservationView_.setVisibility(View.VISIBLE);
            vMessageImageView_.setVisibility(View.GONE);
            vObservationView_.setVisibility(View.VISIBLE);
        } else if (!isModeInspection) {
            hMessageImageView_.setVisibility(View.VISIBLE);
            hObservationView_.setVisibility(View.GONE);
            vMessageImageView_.setVisibility(View.VISIBLE);
            vObservationView_.setVisibility(View.GONE);
        }

        // The photo editor shows the bin in place of next. Outside inspection every other screen
        // hides the bin again, overriding the earlier visible setting; example: a saisie screen
        // ends with instructions, up, next and message visible, and bin, observation and both add
        // buttons gone.
        if (currentFragmentTag.equals(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR)) {
                hSuivantImageView_.setVisibility(View.GONE);
                vSuivantImageView_.setVisibility(View.GONE);
                hCorbeilleImageView_.setVisibility(View.VISIBLE);
                vCorbeilleImageView_.setVisibility(View.VISIBLE);
        } else if (!isModeInspection) {
                hSuivantImageView_.setVisibility(View.VISIBLE);
                vSuivantImageView_.setVisibility(View.VISIBLE);
                hCorbeilleImageView_.setVisibility(View.GONE);
                vCorbeilleImageView_.setVisibility(View.GONE);
        }
    }

    private void restoreFragments() {
        // After recreation the FragmentManager restores fragments under their tags; relinking the
        // fields here, right after setContentView, lets clicks and events reach them. A tag not
        // found leaves its field null, which dispatch code checks.
        FragmentManager fm = getFragmentManager();
        navigationGraphiqueFragment_ =
                (TabletteNavigationGraphiqueFragment) fm.findFragmentByTag(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE);
        logoCMDFragment_ =
                (TabletteFragmentLogoCMDWithButtons) fm.findFragmentByTag(TAG_FRAGMENT_LOGO_CMD);
        instructionsFragment_ =
                (InstructionsFragment) fm.findFragmentByTag(TAG_FRAGMENT_INSTRUCTIONS);

        saisieFragment_ =
                (TabletteSaisieFragment) fm.findFragmentByTag(TAG_FRAGMENT_SAISIE);

        observationsFragment_ =
                (ObservationsFragment) fm.findFragmentByTag(TAG_FRAGMENT_OBSERVATIONS);
        observationSaisieFragment_ =
                (ObservationSaisieFragment) fm.findFragmentByTag(TAG_FRAGMENT_OBSERVATIONS_SAISIE);

        observationPhotoEditorFragment_ =
                (ObservationPhotoEditorFragment) fm.findFragmentByTag(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR);
    }

    protected void gotoHome() {
        // MainActivity is started and this activity finished, so it is not left below the home
        // screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Subscribe
    public void onEvent(Evenement.ActivitePermanenteNonSynchronisee apns) {
        // Icon state 2 is used for the unsynchronised event and state 1 for the synchronised one,
        // the same state 1 onCreate sets as default for permanent activities.
        actionbar_layout_.setConnectivityIcon(2);
    }


    @Subscribe
    public void onEvent(Evenement.ActivitePermanenteSynchronisee aps) {
        actionbar_layout_.setConnectivityIcon(1);
    }

    @Subscribe
    public void onEvent(Evenement.Home h) {
        // The Home event reuses gotoHome, so any code can close this screen by posting it.
        gotoHome();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Layout mode, tree preferences, dialog guard and barcode target are saved, so they
        // survive a recreation, for instance while the barcode activity is in front. ensembleRef_
        // is not saved here; onCreate reads it from the intent again.
        super.onSaveInstanceState(savedInstanceState);
        Log.i("Tablette",  "TabletteActivity.onSaveInstanceState()");

        savedInstanceState.putInt(BUNDLE_TABLETTE_FRAGMENT_MODE, tablette_fragment_mode_);
        savedInstanceState.putBoolean(BUNDLE_ALWAYS_ARBORESCENCE_LANDSCAPE, always_arborescence_landscape_);
        savedInstanceState.putBoolean(BUNDLE_ALWAYS_ARBORESCENCE_PORTRAIT, always_arborescence_portrait_);
        savedInstanceState.putBoolean(BUNDLE_SHOW_DIALOG_IF_100_PERCENT, showDialogIf100Percent_);
        savedInstanceState.putSerializable(BUNDLE_SAISIE_CODE_BARRE, saisieCodeBarre_);
        savedInstanceState.putBoolean(BUNDLE_IS_RECHERCHER_PAR_CODE_BARRE, isRechercherParCodeBarre_);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and before onResume, so detectOrientation in onResume lays out the
        // screen with the restored mode and preferences.
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("Tablette",  "TabletteActivity.onRestoreInstanceState()");

        tablette_fragment_mode_ = savedInstanceState.getInt(BUNDLE_TABLETTE_FRAGMENT_MODE);
        always_arborescence_landscape_ = savedInstanceState.getBoolean(BUNDLE_ALWAYS_ARBORESCENCE_LANDSCAPE);
        always_arborescence_portrait_ = savedInstanceState.getBoolean(BUNDLE_ALWAYS_ARBORESCENCE_PORTRAIT);
        showDialogIf100Percent_ = savedInstanceState.getBoolean(BUNDLE_SHOW_DIALOG_IF_100_PERCENT);
        saisieCodeBarre_ = (SaisieRef)savedInstanceState.getSerializable(BUNDLE_SAISIE_CODE_BARRE);
        isRechercherParCodeBarre_ = savedInstanceState.getBoolean(BUNDLE_IS_RECHERCHER_PAR_CODE_BARRE);
    }

    private void modePaysage() {
        // Normal mode with the landscape preference on reapplies tree beside content; full-screen
        // mode with the preference off reapplies content alone. Any other combination, such as
        // tree-only mode, leaves the views as they are.
        if (tablette_fragment_mode_ == TABLETTE_FRAGMENT_MODE_NORMAL_SCREEN) {
            if (always_arborescence_landscape_)
               tabletteFragmentNormalScreen();
        }
        else if (tablette_fragment_mode_ == TABLETTE_FRAGMENT_MODE_FULL_SCREEN) {
             if (! always_arborescence_landscape_) {
                 tabletteFragmentFullScreen();
             }
        }
    }

    private void modePortrait() {
        // The portrait layout depends on which content is shown; with no content fragment yet
        // nothing changes.
        FragmentManager fm = getFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
        if (currentFragment != null) {
            String currentFragmentTag = currentFragment.getTag();
            Log.i("Tablette", "TagFragment : " + currentFragmentTag);
            arborescenceOrContentsFullScreen(currentFragmentTag);
        }
    }

    private void initBoutonsMenuRef() {
        // The ids must exist in the layout: opacity, visibility and listener code call these views
        // without null checks.
        hBasPlusImageView_ = findViewById(R.id.h_fleche_bas_plus);
        hDroitePlusImageView_ = findViewById(R.id.h_fleche_droite_plus);
        hMonterImageView_ = findViewById(R.id.h_fleche_monter);
        hMessageImageView_ = findViewById(R.id.h_message);
        hObservationView_ = findViewById(R.id.h_observation);
        hInstructionImageView_ = findViewById(R.id.h_instructions);
        hSuivantImageView_ = findViewById(R.id.h_fleche_droite);
        hCorbeilleImageView_ = findViewById(R.id.h_corbeille);

        vBasPlusImageView_ = findViewById(R.id.v_fleche_bas_plus);
        vDroitePlusImageView_ = findViewById(R.id.v_fleche_droite_plus);
        vMonterImageView_ = findViewById(R.id.v_fleche_monter);
        vMessageImageView_ = findViewById(R.id.v_message);
        vObservationView_ = findViewById(R.id.v_observation);
        vInstructionImageView_ = findViewById(R.id.v_instructions);
        vSuivantImageView_ = findViewById(R.id.v_fleche_droite);
        vCorbeilleImageView_ = findViewById(R.id.v_corbeille);
    }

    private void monter() {
        // Shared by both up buttons and by the back press callback. Each content type climbs in
        // its own way; observation screens are not listed, so up and back do nothing there.
        FragmentManager fm = getFragmentManager();
        Fragment currentTabletteFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
        if (currentTabletteFragment != null) {
            String currentFragmentTag = currentTabletteFragment.getTag();
            if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                if (navigationGraphiqueFragment_ != null)
                    navigationGraphiqueFragment_.monter();
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_SAISIE)) {
                if (saisieFragment_ != null)
                    saisieFragment_.monter();
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_INSTRUCTIONS)) {
                if (instructionsFragment_ != null) {
                    instructionsFragment_.clickOnBoutonMonter();
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                if (logoCMDFragment_ != null) {
                    logoCMDFragment_.monter();
                }
            } else if (currentFragmentTag.equals(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR)) {
                if (observationPhotoEditorFragment_ != null) {
                    observationPhotoEditorFragment_.performClickOnMonter();
                }
            }
        }
    }

    private void initBoutonsMenuListener() {
        // Every listener looks up the current fragment when clicked instead of keeping a
        // reference, so they keep working after the content is swapped; each listener is set on
        // both menu copies.
        View.OnClickListener monterListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                monter();
            }
        };

        View.OnClickListener suivantListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Next is forwarded only for graphical navigation, saisie and logo screens; other
                // screens ignore it.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                        if (navigationGraphiqueFragment_ != null)
                            navigationGraphiqueFragment_.suivant();
                    } else if (currentFragmentTag.equals(TAG_FRAGMENT_SAISIE)) {
                        if (saisieFragment_ != null)
                            saisieFragment_.suivant();
                    } else if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                        if (logoCMDFragment_ != null)
                            logoCMDFragment_.suivant();
                    }

                }
            }
        };

        View.OnClickListener instructionListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Instructions open only when the fragment reports some, the same test that
                // decides the button opacity.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                        if (navigationGraphiqueFragment_ != null) {
                            if (navigationGraphiqueFragment_.yaInstruction())
                                navigationGraphiqueFragment_.instruction();
                        }
                    } else if (currentFragmentTag.equals(TAG_FRAGMENT_SAISIE)) {
                        if (saisieFragment_ != null) {
                            if (saisieFragment_.yaInstruction())
                                saisieFragment_.instruction();
                        }
                    } else if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                        if (logoCMDFragment_ != null) {
                            if (logoCMDFragment_.yaInstruction())
                                logoCMDFragment_.instruction();
                        }
                    }

                }
            }
        };

        View.OnClickListener messageListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Only saisie and logo screens react; graphical navigation, where this button is
                // hidden, is excluded explicitly.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (!currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {

                        if (currentFragmentTag.equals(TAG_FRAGMENT_SAISIE)) {
                            if (saisieFragment_ != null)
                                saisieFragment_.performClickOnMessageImageView();
                        } else if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                           if (logoCMDFragment_ != null)
                              logoCMDFragment_.performClickOnMessageImageView();
                        }
                    }

                }
            }
        };

        View.OnClickListener observationListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Only graphical navigation handles observation; on the instructions screen the
                // button is visible but the click does nothing.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE)) {
                        if (navigationGraphiqueFragment_ != null) {
                            navigationGraphiqueFragment_.observation();
                        }
                    }

                }
            }
        };

        View.OnClickListener corbeilleListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Only the photo editor has a bin action; it is forwarded to the editor's own bin
                // handling.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR)) {
                        if (observationPhotoEditorFragment_ != null) {
                            observationPhotoEditorFragment_.performClickOnCorbeille();
                        }
                    }

                }
            }
        };

        View.OnClickListener ajouterEnfantListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                // Adding a child and adding a sibling apply to the logo screen only, which is
                // where inspection mode shows these buttons.
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                        if (logoCMDFragment_ != null) {
                            logoCMDFragment_.ajouterEnfant();
                        }
                    }

                }
            }
        };

        View.OnClickListener ajouterFrereListener = new View.OnClickListener()
        {
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                if (currentFragment != null) {
                    String currentFragmentTag = currentFragment.getTag();

                    if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD)) {
                        if (logoCMDFragment_ != null)
                            logoCMDFragment_.ajouterFrere();
                    }

                }
            }
        };

        // Horizontal
        hMonterImageView_.setOnClickListener(monterListener);
        hSuivantImageView_.setOnClickListener(suivantListener);
        hCorbeilleImageView_.setOnClickListener(corbeilleListener);
        hInstructionImageView_.setOnClickListener(instructionListener);
        hMessageImageView_.setOnClickListener(messageListener);
        hObservationView_.setOnClickListener(observationListener);
        hBasPlusImageView_.setOnClickListener(ajouterEnfantListener);
        hDroitePlusImageView_.setOnClickListener(ajouterFrereListener);

        // Vertical
        vMonterImageView_.setOnClickListener(monterListener);
        vSuivantImageView_.setOnClickListener(suivantListener);
        vCorbeilleImageView_.setOnClickListener(corbeilleListener);
        vInstructionImageView_.setOnClickListener(instructionListener);
        vMessageImageView_.setOnClickListener(messageListener);
        vObservationView_.setOnClickListener(observationListener);
        vBasPlusImageView_.setOnClickListener(ajouterEnfantListener);
        vDroitePlusImageView_.setOnClickListener(ajouterFrereListener);
    }

    /**
     * Button views are looked up and wired on every start. The GPS connection starts in onResume
     * and stops in onPause.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i("Tablette", "TabletteActivity.onStart()");
        initBoutonsMenuRef();
        initBoutonsMenuListener();
    }

    protected void setArborescenceImageViewVisibility(int orientation) {
        // Both known orientations make the tree button visible; an undefined orientation leaves it
        // unchanged. The null check covers calls made before onCreate has set it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (afficherArborescenceImageView_ != null)
                afficherArborescenceImageView_.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (afficherArborescenceImageView_ != null)
               afficherArborescenceImageView_.setVisibility(View.VISIBLE);
        }
    }

    private void detectOrientation() {
        // Layout first, then the tree button, then the menu, because the menu choice reads the
        // tree's visibility. arborescenceFullScreen does not refresh the menu itself, so the final
        // call covers that path.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("Tablette", "MODE PORTRAIT");
            modePortrait();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("Tablette", "MODE PAYSAGE");
            modePaysage();
        }

        setArborescenceImageViewVisibility(orientation);

        showHorizontalOrVerticalMenu();
    }

    @Override
    public void onResume() {
        // Order: layout for the current orientation, phone portrait check, NFC foreground
        // dispatch, Play Services check, then the location connection, which does nothing when no
        // client was built.
        super.onResume();

        Log.i("Tablette", "TabletteActivity.onResume()");

        detectOrientation();

        ifSmartphonePortraitWhenFragmentChange();

        activateRfid();

        verifierPlayServices();

        demarrerGPS();
   }

    private void activateRfid() {
        Log.i("RFID",  "activateRfid()");
        int flags = 0;
        // SINGLE_TOP with this class sends tag intents back to this instance through onNewIntent
        // instead of starting a new activity.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        // All three discovery actions are filtered, so NDEF, technology and plain tag intents all
        // reach onNewIntent; RFIDReader.techList gives the technologies matched.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        intentFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFilter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            // Foreground dispatch only applies while the activity is resumed, so it is enabled
            // here and disabled first thing in onPause. A device without NFC gets no adapter and
            // nothing is enabled.
            mAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{intentFilter}, RFIDReader.techList);
        }
    }

    private void disableRfid()  {
        Log.i("RFID",  "disableRfid()");
        // Called before the activity leaves the foreground, as foreground dispatch requires.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }

    }

    @Override
    protected void onPause() {
        // Order: NFC off, location off, transfer task notified, activity deleted if flagged, super
        // last.
        disableRfid();

        arreterGPS();

        if (transferTask_ != null) {
            transferTask_.onFragmentDetached();
        }

        supprimerActiviteIf();

        super.onPause();
    }

    private boolean searchByRfid() {
        // Activity property allowing a tag to search the tree; false without ensembleRef_, so
        // onNewIntent then ignores tags unless a read was requested.
        if (ensembleRef_ != null)
            return ensembleRef_.activite().proprietes().rechercheParRFID();
        else
            return false;
    }

    private boolean searchByCodeBarre() {
        // Activity property allowing a scan to search the tree; without ensembleRef_ a search-mode
        // scan posts nothing.
        if (ensembleRef_ != null)
            return ensembleRef_.activite().proprietes().rechercherParCodeBarre();
        else
            return false;
    }

    private void readRFIDSerialNumber(Intent intent) {
        Log.i("RFID", "readRFIDSerialNumber");
        // Only ACTION_TAG_DISCOVERED intents are read here; a tag delivered under another action
        // is not read, yet the flag is still cleared at the end.
        String action = intent.getAction();
        if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            // un Tag (carte, porte-cle, etc.) vient d'etre approche
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (tagId != null && tagId.length > 0) {
                // convert the tag id into a hex string
                String SerialNumber = Chaine.bytesToHex(tagId);
                Log.i("RFID", "SN="+SerialNumber);
                // A requested read goes to the reader task and takes precedence over searching,
                // even when RFID search is enabled.
                if (flagReadRFID_) {
                    if (rfidReaderTask_ != null) {
                        rfidReaderTask_.handleSerialNumber(SerialNumber);
                    }
                } else {
                    if (searchByRfid()) {
                        TabletteEvenement.RechercherPremierEnsembleOuElementParRfid evt = new TabletteEvenement.RechercherPremierEnsembleOuElementParRfid(SerialNumber);
                        EventBus.getDefault().post(evt);
                    }
                }

            }
        }

        // Cleared on every call, so the next tag goes back to searching unless LireRFID arrives
        // again.
        flagReadRFID_ = false;
    }

    private void readRFIDTexte(Intent intent) {
        String action = intent.getAction();
        // DoAfterReading appele apres lecture nfc
        TexteNFCReaderTask.DoAfterReadingCallBack doAfterReading = new TexteNFCReaderTask.DoAfterReadingCallBack() {
            @Override
            public void perform(String numeroSerie, String texte) {
                Evenement.TexteNFCLu texteNFCLu_evt = new Evenement.TexteNFCLu(texte);
                EventBus.getDefault().post(texteNFCLu_evt);
            }
        };

        // En premier je recupere le SN
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // An empty serial is passed on when the intent carries no id.
        String numeroSerie="";
        if (tagId != null && tagId.length > 0) {
            numeroSerie = Chaine.bytesToHex(tagId);
            Log.i("RFID", "S/N = "+ numeroSerie);
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // Seul le type MIME texte brut est lu
            String type = intent.getType();
            // Other MIME types are only logged, and the text flag is still cleared below.
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                TexteNFCReaderTask task = new TexteNFCReaderTask(this);
                task.setDoAfterReadingCallBack(doAfterReading);
                task.setNumeroSerieNfc(numeroSerie);
                task.execute(tag);
            } else {
                Log.i("RFID", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // On ne lit le tag que s'il supporte la technologie NDEF
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The tag is read only if its technology list contains the Ndef class name; without it
            // nothing is started.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    TexteNFCReaderTask task = new TexteNFCReaderTask(this );
                    task.setDoAfterReadingCallBack(doAfterReading);
                    task.setNumeroSerieNfc(numeroSerie);
                    task.execute(tag);
                    break;
                }
            }
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // A plain tag intent is passed to the reader task with no technology check.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            TexteNFCReaderTask task = new TexteNFCReaderTask(this );
            task.setDoAfterReadingCallBack(doAfterReading);
            task.setNumeroSerieNfc(numeroSerie);
            task.execute(tag);
        }

        // Cleared whatever happened above, so one text request reads at most one tag.
        flagReadRFIDText_ = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Text mode is tested first; its progress dialog is stopped before reading so it does not
        // stay on screen during the asynchronous read.
        if (flagReadRFIDText_)
        {
            if (progressDialogAsyncTask != null) {
                progressDialogAsyncTask.arreter();
                progressDialogAsyncTask = null;
            }
            readRFIDTexte(intent);
        } else if (flagReadRFID_ || searchByRfid()) {
            // Serial handling runs for a requested read or when RFID search is on; otherwise the
            // tag is ignored.
            readRFIDSerialNumber(intent);
        }
    }

    @Subscribe
    public void onEvent(Evenement.LireRFID rfid){
        // The task starts and the flag is set before any tag intent can be handled, so the next
        // tag serial is routed to this task.
        saisieRFID_ = rfid.saisieRef_;
        rfidReaderTask_ = new RFIDReader(this, saisieRFID_);
        rfidReaderTask_.execute();
        flagReadRFID_ = true;
     }

    @Subscribe
    public void onEvent(Evenement.LireNFCTexte nfcTexte) {
        // The flag makes onNewIntent treat the next tag as text; the dialog prompts the user to
        // bring the chip close until a tag arrives.
        flagReadRFIDText_ = true;
        progressDialogAsyncTask = new ProgressDialogAsyncTask<>(
                this,
                getString(R.string.nfc_reading_in_progress_title),
                getString(R.string.please_approch_nfc_chip));
        progressDialogAsyncTask.execute();

    }

    @Subscribe
    public void onEvent(Evenement.LireCodeBarre codeBarre) {
        // A null saisie turns the scan into a search: isRechercherParCodeBarre_ is derived from
        // it, so LireCodeBarre with null searches and with a saisie fills it.
        saisieCodeBarre_  = codeBarre.saisieRef_;
        // launch barcode activity.
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        // Auto focus and flash are requested from the capture activity through these extras.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", true);

        isRechercherParCodeBarre_ = (saisieCodeBarre_ == null);

        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /**
     * Subclass factory for the tree fragment; onCreate calls it only when no tree fragment was
     * restored into its layout.
     */
    protected abstract TabletteNavigationArborescenceFragment newArborescenceFragment(EnsembleRef navigationEnsembleRef);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before restoreFragments and before any view lookup, including the
        // tree toggle button from the action bar.
        super.onCreate(savedInstanceState);

        Log.i("Tablette", "TabletteActivity.onCreate()");

        setContentView(R.layout.tablette_activity_layout);

        restoreFragments();

        // Begin action bar code
        actionbar_layout_ = newActionBar();
        afficherArborescenceImageView_  = actionbar_layout_.afficherArborescenceImageView();

        afficherArborescenceImageView_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleAffichageArborescence();
            }
        });

        // fin action bar code

        Intent intent = getIntent();

        if (intent != null) {
            // When the extra is missing, the early return below skips the title, progress, back
            // stack listener, tree fragment, EventBus registration and location setup.
            ensembleRef_ = (EnsembleRef) intent.getSerializableExtra("ensembleRefIntent");

            // Cas d'une rotation, création de l'activité à partir de la savedInstanceState.
            if (ensembleRef_ == null)
                return ;

            // Title and activity come from the intent's ensemble before any navigation happens.
            actionbar_layout_.setTitre(ensembleRef_.activite().nom());

            // Begin action bar code
            ActiviteMemoriseeRef activite = ensembleRef_.activite();
            actionbar_layout_.setActiviteMemorisee(activite);
            if (activite.proprietes().permanente()) {
                // Je ne vais pas gérer l'avancement je l'affiche pas.
                actionbar_layout_.pourcentage().setVisibility(View.GONE);

                // Icone de synchro par défaut, mise à jour ultérieurement par evt avec EventBus
                actionbar_layout_.setConnectivityIcon(1);
            }

            // The wrapper is attached only when the activity has a support action bar; otherwise
            // the title click is not wired.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionbar_layout_.setActionBar(actionBar);
                actionbar_layout_.titre().setOnClickListener(new View.OnClickListener() {
                                                                 public void onClick(View v) {
                                                                     Log.i("", "Click on toolbar");
                                                                     // A title click takes the tree back to ensemble 0.
                                                                     navigationArborescenceFragment_.gotoEnsemble(0);
                                                                 }
                                                             }
                );
            }
            // End action bar code
            updateAvancement();

        }

        FragmentManager fm = getFragmentManager();


        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i("Tablette", "onBackStackChanged()");
                // Every push or pop of a content screen re-runs orientation handling, which also
                // refreshes menu visibility and opacity for the new fragment.
                detectOrientation();

                ifSmartphonePortraitWhenFragmentChange();
            }
        };

        fm.addOnBackStackChangedListener(backStackListener);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // After a recreation the restored tree fragment is reused; only when none exists is one
        // created through the subclass and placed in its frame.
        navigationArborescenceFragment_ =
            (TabletteNavigationArborescenceFragment) getFragmentManager().findFragmentById(R.id.navigationArborescenceFragmentLayout);
        if (navigationArborescenceFragment_ == null) {
            navigationArborescenceFragment_ = newArborescenceFragment(ensembleRef_);
            fragmentTransaction.replace(R.id.navigationArborescenceFragmentLayout, navigationArborescenceFragment_);
        }

        // Committed even when nothing was added, which leaves the back stack untouched because
        // this transaction is not added to it.
        fragmentTransaction.commit();

        // On enregistre cette activité pour lui permettre d'écouter les évènements EventBus
        EventBus.getDefault().register(this);

        // The title shows the current ensemble only when the tree is not on an element.
        if (navigationArborescenceFragment_.idElementCourant() == null) {
            setEnsembleNomInTitleBar(navigationArborescenceFragment_.ensembleRefCourant());
         }

        // The location client is built only for activities with a GPS coordinates element;
        // otherwise demarrerGPS and arreterGPS do nothing.
        if (yaElementCoordonneesGPS()) {
            Log.i("GPS", "On construit l'api GPS car il y a un élement coordonnées GPS dans l'activité.");
            buildGoogleApiClient();
        } else {
            Log.i("GPS", "On active pas le gps");
        }

        // Implemente le traitement de la flèche retour
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                monter();
            }
        });

        // lecture de tag NFC(Text)
        nfcAdapterForText_ = NfcAdapter.getDefaultAdapter(this);
    }

    private boolean isEnsembleCourantGraphique() {
        // False when there is no tree, when an element is current, or when no ensemble is current.
        // Otherwise a new OrganisationActivite is loaded on the current ensemble id and asked
        // whether that ensemble uses graphical presentation.
        if (navigationArborescenceFragment_ == null)
            return false;

        if (navigationArborescenceFragment_.idElementCourant() != null)
            return false;

        EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
        if (ensembleRef == null)
            return false;

        OrganisationActivite organisationActivite = new OrganisationActivite(ensembleRef_.activite());
        organisationActivite.loadEnsemble(ensembleRef.id());

        return organisationActivite.isPresentationGraphique();
    }

    private boolean showArborescenceIfRacineGenerique() {
        // True only when the tree is on ensemble 0 with no element and that ensemble is not
        // graphical. Example: current ensemble 5 returns false at the id test without loading
        // anything.
        if (navigationArborescenceFragment_ == null)
            return false;

        if (navigationArborescenceFragment_.idElementCourant() != null)
            return false;

        EnsembleRef ensembleRef = navigationArborescenceFragment_.ensembleRefCourant();
        if (ensembleRef == null)
            return false;

        if (ensembleRef.id() != 0)
            return false;

        OrganisationActivite organisationActivite = new OrganisationActivite(ensembleRef_.activite());
        organisationActivite.loadEnsemble(0);

        return !organisationActivite.isPresentationGraphique();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to balance the registration in onCreate; the RFID reader task is told
        // the activity is gone and dropped.
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (rfidReaderTask_ != null) {
            rfidReaderTask_.onActivityDestroy();
            rfidReaderTask_ = null;
        }
    }

    private void supprimerActiviteIf() {
        // Runs from onPause: after the transfer callback sets the flag and calls finish(), the
        // deletion happens as the activity leaves the screen.
        if (supprimerActivite_ && ensembleRef_ != null)
            ensembleRef_.activite().supprimer();
    }

    protected void updateArborescence() {
        // The consignation reset runs only when a tree exists to update, and before that update.
        if (navigationArborescenceFragment_ != null && ensembleRef_ != null && ensembleRef_.activite() != null)
            ensembleRef_.activite().resetConsignationAccelerator();

        if (navigationArborescenceFragment_ != null)
            navigationArborescenceFragment_.update();
    }

    protected void updateAvancement() {
        // Progress of ensemble 0, written as a percentage string; example: 75 becomes "75%". Needs
        // ensembleRef_.
        int pourcentageAvancement = ensembleRef_.activite().avancement(0).pourcentageAvancement();
        actionbar_layout_.setPourcentage(pourcentageAvancement+"%");
    }

    protected void showNavigationGraphique(EnsembleRef ensembleRef) {
        // When a fragment with this tag already shows the same ensemble id, no transaction is made
        // and the layout is not refreshed; only the title is updated. Example: asking for ensemble
        // 12 while 12 is shown keeps the existing fragment.
        FragmentManager fm = getFragmentManager();
        boolean redisplayFragment = true;
        navigationGraphiqueFragment_ = (TabletteNavigationGraphiqueFragment) fm.findFragmentByTag(TAG_FRAGMENT_NAVIGATION_GRAPHIQUE);
        if (navigationGraphiqueFragment_ != null)
        {
            if (ensembleRef.id() == navigationGraphiqueFragment_.ensemble().id())
                redisplayFragment = false;
        }

        if (redisplayFragment) {
            navigationGraphiqueFragment_ = TabletteNavigationGraphiqueFragment.newInstance(ensembleRef);
        } else {
            Log.i("Tablette", "Reprise du fragment navigation Graphique existante");
        }


        if (redisplayFragment) {
            // A new graphical screen replaces the previous named entry; detectOrientation then
            // adapts the layout to the new content type.
            fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.tabletteFragmentLayout, navigationGraphiqueFragment_, TAG_FRAGMENT_NAVIGATION_GRAPHIQUE);
            fragmentTransaction.addToBackStack(BACK_STACK_NAME);
            fragmentTransaction.commit();

            detectOrientation();
        }

        setEnsembleNomInTitleBar(ensembleRef);
    }

    protected void setEnsembleNomInTitleBar(EnsembleRef ensembleRef) {
        // A null ensemble sets id -1, which the saisie and generic screens use to clear the
        // current ensemble from the title; without an action bar nothing happens.
        if (actionbar_layout_ != null) {
            if (ensembleRef != null) {
                actionbar_layout_.setActiviteMemorisee( ensembleRef.activite());
                actionbar_layout_.setIdEnsembleCourant( ensembleRef.id());
            } else {
                actionbar_layout_.setIdEnsembleCourant(-1);
            }
        }
    }

    protected void toggleAffichageArborescencePortrait() {
        // Hidden tree goes full screen and turns the portrait preference on; visible tree gives
        // way to full-screen content and turns it off. Any other visibility, such as INVISIBLE,
        // changes nothing.
        FrameLayout f = findViewById(R.id.navigationArborescenceFragmentLayout);

        if (f != null) {
            if (f.getVisibility() == View.GONE) {
                arborescenceFullScreen();
                always_arborescence_portrait_ = true;
            } else {
                if (f.getVisibility() == View.VISIBLE)
                {
                    tabletteFragmentFullScreen();
                    always_arborescence_portrait_ = false;
                }
            }
        }

    }

    private void toggleAffichageArborescence() {
        // Portrait delegates to the portrait toggle; landscape switches between tree beside
        // content and content alone, storing the landscape preference. An undefined orientation
        // does nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleAffichageArborescencePortrait();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout f = findViewById(R.id.navigationArborescenceFragmentLayout);

            if (f != null) {
                if (f.getVisibility() == View.GONE) {
                    tabletteFragmentNormalScreen();
                    always_arborescence_landscape_ = true;
                } else {
                    if (f.getVisibility() == View.VISIBLE)
                    {
                        tabletteFragmentFullScreen();
                        always_arborescence_landscape_ = false;
                    }
                }
            }
        }
    }

    private void tabletteFragmentFullScreen() {

        // Hides the tree and gives the content weight 3. The mode changes only when the content
        // view carries LinearLayout params; without the tree frame only the menu is refreshed.
        FrameLayout f = findViewById(R.id.navigationArborescenceFragmentLayout);

        if (f != null) {
            f.setVisibility(View.GONE);
            RelativeLayout tabletteFragmentLayout = findViewById(R.id.relativeTabletteFragmentLayout);
            if (tabletteFragmentLayout != null) {
                tabletteFragmentLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParam = tabletteFragmentLayout.getLayoutParams();
                if (layoutParam instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layoutParam;
                    linearLayoutParam.weight = 3;
                    tabletteFragmentLayout.setLayoutParams(linearLayoutParam);
                    tablette_fragment_mode_ = TABLETTE_FRAGMENT_MODE_FULL_SCREEN;
                }
            }

        }

        showHorizontalOrVerticalMenu();
    }


    private void showHorizontalOrVerticalMenu() {
        // Button visibility and opacity are refreshed first, then the grid: tree hidden gives
        // horizontal in portrait and vertical otherwise; tree visible in landscape gives vertical
        // for a saisie and horizontal for other content; tree visible in portrait hides both
        // menus.
        handleBoutonMenuVisibity();
        handleBoutonMenuOpacity();

        boolean showNavigationArborescence = false;
        FrameLayout f = findViewById(R.id.navigationArborescenceFragmentLayout);
        if (f != null) {
            if (f.getVisibility() == View.VISIBLE) {
                showNavigationArborescence = true;
            }
        }

        int orientation = getResources().getConfiguration().orientation;

        boolean showMenu = false;

        if (! showNavigationArborescence) {
            showMenu = true;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
               showHorizontalMenu();
            }
            else {
               showVerticalMenu();
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FragmentManager fm = getFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.tabletteFragmentLayout);
                showMenu = true;
                if (currentFragment != null && currentFragment.getTag().equals(TAG_FRAGMENT_SAISIE)) {
                    showVerticalMenu();
                } else {
                    showHorizontalMenu();
                }
            }
        }

        if (! showMenu) {
            hideMenu();
        }

    }

    private void hideMenu() {
        // Both grids must exist in the layout; they are used without null checks.
        GridLayout menuHorizontal = findViewById(R.id.menuHorizontal);
        GridLayout menuVertical = findViewById(R.id.menuVertical);
        menuHorizontal.setVisibility(View.GONE);
        menuVertical.setVisibility(View.GONE);
    }

    private void showVerticalMenu() {
        // Exactly one grid is visible after this call or showHorizontalMenu.
        GridLayout menuHorizontal = findViewById(R.id.menuHorizontal);
        GridLayout menuVertical = findViewById(R.id.menuVertical);
        menuHorizontal.setVisibility(View.GONE);
        menuVertical.setVisibility(View.VISIBLE);
    }

    private void showHorizontalMenu() {
        GridLayout menuHorizontal = findViewById(R.id.menuHorizontal);
        GridLayout menuVertical = findViewById(R.id.menuVertical);
        menuHorizontal.setVisibility(View.VISIBLE);
        menuVertical.setVisibility(View.GONE);
    }

    private void tabletteFragmentNormalScreen()
    {
        // Tree and content are both shown, content at weight 2; the normal mode is recorded only
        // with LinearLayout params, and the menu is refreshed.
        FrameLayout f = findViewById(R.id.navigationArborescenceFragmentLayout);

        if (f != null) {
            f.setVisibility(View.VISIBLE);
            RelativeLayout tabletteFragmentLayout = findViewById(R.id.relativeTabletteFragmentLayout);
            if (tabletteFragmentLayout != null) {
                tabletteFragmentLayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParam = tabletteFragmentLayout.getLayoutParams();
                if (layoutParam instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layoutParam;
                    linearLayoutParam.weight = 2;
                    tabletteFragmentLayout.setLayoutParams(linearLayoutParam);
                    tablette_fragment_mode_ = TABLETTE_FRAGMENT_MODE_NORMAL_SCREEN;
                }
            }
        }

        showHorizontalOrVerticalMenu();
    }

    private void arborescenceFullScreen() {

        // The tree is shown at weight 3 and the content frame hidden; tree-only mode is recorded
        // only with LinearLayout params. The menu is not refreshed here, so callers such as
        // detectOrientation do it.
        FrameLayout fragmentArborescenceLayout = findViewById(R.id.navigationArborescenceFragmentLayout);
        RelativeLayout tabletteFragmentLayout = findViewById(R.id.relativeTabletteFragmentLayout);
        if (fragmentArborescenceLayout != null) {
            fragmentArborescenceLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParam = fragmentArborescenceLayout.getLayoutParams();
            if (layoutParam instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layoutParam;
                linearLayoutParam.weight = 3;
                fragmentArborescenceLayout.setLayoutParams(linearLayoutParam);
                tablette_fragment_mode_ = ARBORESCENCE_FRAGMENT_MODE_FULL_SCREEN;
            }
        }

        if (tabletteFragmentLayout != null)
            tabletteFragmentLayout.setVisibility(View.GONE);
    }

    private void arborescenceOrContentsFullScreen(String currentFragmentTag) {

        // On a tablet only the logo screen shows the tree alone; every other content takes the
        // full screen.
        if (isTablette()) {
            if (currentFragmentTag.equals(TAG_FRAGMENT_LOGO_CMD))
                arborescenceFullScreen();
            else
                tabletteFragmentFullScreen();
            return;
        }

        // Phone case: a non-graphical root ensemble, or the portrait preference with a
        // non-graphical current ensemble, shows the tree; anything else shows the content.
        if (showArborescenceIfRacineGenerique())
            arborescenceFullScreen();
        else
        if (always_arborescence_portrait_ && ! isEnsembleCourantGraphique()) {
          arborescenceFullScreen();
        } else {
            tabletteFragmentFullScreen();
        }
    }

    protected void showNavigationGenerique(EnsembleRef ensembleRef) {
        FragmentManager fm = getFragmentManager();
        // A new logo fragment is always created, unlike the graphical screen, which can be reused.
        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        logoCMDFragment_ = TabletteFragmentLogoCMDWithButtons.newInstance(ensembleRef);
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, logoCMDFragment_, TAG_FRAGMENT_LOGO_CMD);


        fragmentTransaction.addToBackStack(BACK_STACK_NAME);
        fragmentTransaction.commit();

        // Landscape with the preference on puts tree and content side by side; portrait with the
        // preference on shows the tree alone; otherwise the layout is left to the back stack
        // listener.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (always_arborescence_landscape_) {
               tabletteFragmentNormalScreen();
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
           if (always_arborescence_portrait_)
              arborescenceFullScreen();
        }

        setEnsembleNomInTitleBar(null);
    }

    protected void showSaisie(ElementRef elementRef, boolean finishOnValidate) {
        // Each call builds a new saisie fragment for the element and replaces the previous named
        // entry.
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        saisieFragment_ = TabletteSaisieFragment.newInstance(elementRef);
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, saisieFragment_, TAG_FRAGMENT_SAISIE);


        fragmentTransaction.addToBackStack(BACK_STACK_NAME);
        fragmentTransaction.commit();

        setEnsembleNomInTitleBar(null);
    }

    protected void showSaisie(EnsembleRef ensembleRef) {
        // Ensemble variant: the saisie fragment covers the ensemble instead of one element.
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        saisieFragment_ = TabletteSaisieFragment.newInstance(ensembleRef);
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, saisieFragment_, TAG_FRAGMENT_SAISIE);


        fragmentTransaction.addToBackStack(BACK_STACK_NAME);
        fragmentTransaction.commit();

        setEnsembleNomInTitleBar(null);
    }

    protected void showObservations(EnsembleRef ensembleRef, ElementRef elementRef) {
        // Either reference may be null; the overloads below pass exactly one. The title is not
        // changed here.
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        observationsFragment_ = ObservationsFragment.newInstance(ensembleRef, elementRef);
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, observationsFragment_, TAG_FRAGMENT_OBSERVATIONS);
        fragmentTransaction.addToBackStack(BACK_STACK_NAME);
        fragmentTransaction.commit();

    }

    protected void showObservations(EnsembleRef ensembleRef) {
        showObservations(ensembleRef, null);
    }

    protected void showObservations(ElementRef elementRef) {
        showObservations(null, elementRef);
    }

    private void monterGraphique() {
        // Assumes a graphical fragment exists; the MonterEnsembleGraphique event is the only
        // caller shown.
        navigationGraphiqueFragment_.monter();
    }

    protected void showEnsemble(long id_ensemble) {
        // Navigation to an ensemble goes through the tree fragment.
        navigationArborescenceFragment_.gotoEnsemble(id_ensemble);

    }
    protected void showElement(long id_element) {
        // Posting ShowSaisie with finishOnValidate true sends the request through the bus to this
        // activity's own handler, which calls showSaisie; other subscribers see it too.
        ElementRef elementRef = new ElementRef(ensembleRef_.activite(), id_element);
        TabletteEvenement.ShowSaisie evt = new TabletteEvenement.ShowSaisie(elementRef, true);
        EventBus.getDefault().post(evt);
    }

    /**
     * Reuses the current instructions fragment when it holds the same ensemble and the same
     * element, an absent one matching only an absent one. Example: the fragment holds element 8
     * and no ensemble. A call with element 8 reuses it; a call with ensemble 5 creates a new
     * fragment.
     */
    protected void showInstructions(EnsembleRef ensembleRef, ElementRef elementRef) {
        FragmentManager fm = getFragmentManager();
        instructionsFragment_ = (InstructionsFragment) fm.findFragmentByTag(TAG_FRAGMENT_INSTRUCTIONS);

        // Je recharge le fragment si l'une des propriétés ensembleRef ou elementRef
        // est différente
        boolean refreshFragment = true;

        if (instructionsFragment_ != null) {
            if ((ensembleRef == null) == (instructionsFragment_.ensembleRef() == null) &&
                (ensembleRef == null ||
                  ensembleRef.id() == instructionsFragment_.ensembleRef().id()
                 ) &&
                (elementRef == null) == (instructionsFragment_.elementRef() == null) &&
                (elementRef == null ||
                elementRef.idElement() == instructionsFragment_.elementRef().idElement()
                )
               )
            {
               refreshFragment = false;
            }
        }

        if (refreshFragment)
            instructionsFragment_ = InstructionsFragment.newInstance(ensembleRef, elementRef);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, instructionsFragment_, TAG_FRAGMENT_INSTRUCTIONS);
        // Unnamed entry pushed on top of the current screen, so closing instructions pops back to
        // it, and the next named pop clears it along with the screen below.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Set after commit on either the reused or the new fragment, so the up button always posts
        // FermerInstructions.
        instructionsFragment_.setOnClickBoutonMonter(
                new InstructionsFragment.OnClickBouton() {
                    @Override
                    public void clic() {
                        TabletteEvenement.FermerInstructions evt = new TabletteEvenement.FermerInstructions();
                        EventBus.getDefault().post(evt);

                    }
                }
        );


      }

    protected void showSaisieObservation(SaisieRef saisieRef, int indexObservation) {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        observationSaisieFragment_ = (ObservationSaisieFragment) fm.findFragmentByTag(TAG_FRAGMENT_OBSERVATIONS_SAISIE);
        // A new observation saisie fragment is always built for this index, replacing the previous
        // named entry.
        observationSaisieFragment_ = ObservationSaisieFragment.newInstance(saisieRef, indexObservation);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, observationSaisieFragment_, TAG_FRAGMENT_OBSERVATIONS_SAISIE);
        fragmentTransaction.addToBackStack(BACK_STACK_NAME);
        fragmentTransaction.commit();

  }

    protected void showObservationPhotoEditor(SaisiePhoto saisiePhoto) {
        FragmentManager fm = getFragmentManager();
        observationPhotoEditorFragment_ = (ObservationPhotoEditorFragment) fm.findFragmentByTag(TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR);
        observationPhotoEditorFragment_ = ObservationPhotoEditorFragment.newInstance(saisiePhoto);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.tabletteFragmentLayout, observationPhotoEditorFragment_, TAG_FRAGMENT_OBSERVATION_PHOTO_EDITOR);
        // No pop first: the editor goes on top of the current screen as an unnamed entry, so
        // closing it returns to the screen below.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Up and bin clicks in the editor are turned into events handled further down, which pop
        // back or delete.
        observationPhotoEditorFragment_.setOnClickFlecheMonter(
                new ObservationPhotoEditorFragment.BoutonEcouteur() {
                    @Override
                    public void clic() {
                        TabletteEvenement.FermerObservationPhotoEditor evt = new TabletteEvenement.FermerObservationPhotoEditor();
                        EventBus.getDefault().post(evt);
                    }
                }
        );

        observationPhotoEditorFragment_.setOnClickCorbeille(
                new ObservationPhotoEditorFragment.BoutonEcouteur() {
                    @Override
                    public void clic() {
                        TabletteEvenement.SupprimerObservationPhotoEditor evt = new TabletteEvenement.SupprimerObservationPhotoEditor();
                        EventBus.getDefault().post(evt);
                    }
                }
        );

    }

    protected void showFragmentPrecedent() {
        // Pops only the top entry; close, validate and delete events use it to return to the
        // screen underneath.
        getFragmentManager().popBackStack();
    }

    // Affiche les instructions associées à l'ensemble
    protected void showInstructions(EnsembleRef ensembleRef) {
       showInstructions(ensembleRef, null);
    }

    /**
     * Element variant of the ensemble overload above.
     */
    protected void showInstructions(ElementRef elementRef) {
        showInstructions(null, elementRef);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowNavigationGraphique nmgqe) {
        // Navigation events from fragments go through these handlers to the show methods, so
        // fragments never touch the FragmentManager.
        showNavigationGraphique(nmgqe.ensembleRef_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowNavigationGenerique nmgne) {
        showNavigationGenerique(nmgne.ensembleRef_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowEnsemble se) {
        showEnsemble(se.id_ensemble_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.MonterEnsembleGenerique nmne) {
        // Climbing in generic navigation is delegated to the tree fragment.
        navigationArborescenceFragment_.monter();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.MonterEnsembleGraphique nmge) {
        monterGraphique();
    }


    @Subscribe
    public void onEvent(TabletteEvenement.ShowInstructionsEnsemble ehe) {
        showInstructions(ehe.ensembleRef_);
     }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowInstructionsElement ehe) {
        showInstructions(ehe.elementRef_);
    }
    @Subscribe
    public void onEvent(TabletteEvenement.FermerInstructions fm) {
        // Closing instructions or observations pops the entry they were pushed on.
        showFragmentPrecedent();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.FermerObservations fo) {
        showFragmentPrecedent();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowInstructionPrecedente sip) {
        // Previous and next instructions act on the instructions fragment field, which must have
        // been set by showInstructions.
        instructionsFragment_.precedent();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowInstructionSuivante sis) {
        instructionsFragment_.suivant();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowSaisie shse) {
        showSaisie(shse.elementRef_, shse.finishOnValidate_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowSaisieEnsemble shsee){
        showSaisie(shsee.ensembleRef_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ValiderElementSaisie ves){
        // Validation happens first; the screen is popped only when the event asks to finish on
        // validate.
        saisieFragment_.valider();
        if (ves.finishOnValidate_)
        {
            showFragmentPrecedent();
        }
    }

    @Subscribe
    public void onEvent(TabletteEvenement.MonterElementSaisie mes){
        // Validating before climbing keeps the input when leaving the screen.
        saisieFragment_.valider();
        saisieFragment_.monter();
    }

    void showDialogIf100Percent() {
        // Permanent activities never show the dialog. Once every saisie is done and the guard is
        // armed, the choice dialog appears once; progress below complete re-arms it. Example:
        // reaching 100% shows it, editing a value back down re-arms it, reaching 100% again shows
        // it again.
        if (! ensembleRef_.activite().isPermanenteParProprietes()) {
            if (ensembleRef_.activite().avancement(0).allSaisiesDone()) {
                if (showDialogIf100Percent_) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.veuillez_choisir_une_action_titre).setItems(
                            getResources().getStringArray(R.array.veuillez_choisir_une_action_array),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 1 transfers and keeps the activity, item 2 transfers
                                    // then deletes it through the callback; any other item does
                                    // nothing.
                                    if (which == 1) {
                                        // On envoie puis garde l'activité
                                        transferTask_ = BaseAccueilFragment.transferActivite(TabletteActivityBase.this,
                                                ensembleRef_.activite(), false, null);
                                    } else if (which == 2) {
                                        // On envoie puis supprime l'activité
                                        transferTask_ = BaseAccueilFragment.transferActivite(TabletteActivityBase.this,
                                                ensembleRef_.activite(),
                                                true,
                                                new BaseAccueilFragment.CallBackAfterTerminate() {
                                                    @Override
                                                    public void perform() {
                                                        // The flag is set before finish() so that onPause,
                                                        // run while finishing, deletes the activity.
                                                        supprimerActivite_ = true;
                                                        finish();
                                                    }
                                                });
                                    }

                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    showDialogIf100Percent_ = false;
                }
            } else {
                showDialogIf100Percent_ = true;
            }
        }

    }


    @Subscribe
    public void onEvent(Evenement.UpdateIHM uihme) {

        // Progress and tree are refreshed on every update; only when the event lists saisies are
        // the visible content fragments checked for a rebuild.
        updateAvancement();

        updateArborescence();

        FragmentManager fm = getFragmentManager();

        ArrayList<SaisieRef> saisies = uihme.saisies_;
        if (saisies != null) {
            if (saisieFragment_ != null && saisieFragment_.isVisible()) {
                // L'ancien fragment ne doit pas sauvegarder lors de son remplacement
                TabletteSaisieFragment ancienSaisieFragment = saisieFragment_;
                boolean rebuildFragment = false;
                // The element is checked first and the ensemble only when there is no element; the
                // fragment is rebuilt only when its own reference is among the changed saisies.
                if (saisieFragment_.elementRef() != null) {
                    rebuildFragment = SaisieRef.isInArray(saisieFragment_.elementRef(), saisies);
                    if (rebuildFragment)
                       saisieFragment_ = TabletteSaisieFragment.newInstance(saisieFragment_.elementRef());
                }
                else if (saisieFragment_.ensembleRef() != null) {
                    rebuildFragment = SaisieRef.isInArray(saisieFragment_.ensembleRef(), saisies);
                    if (rebuildFragment)
                        saisieFragment_ = TabletteSaisieFragment.newInstance(saisieFragment_.ensembleRef());
                }

                if (rebuildFragment) {
                    Log.i("AMQP","On rafraichit l'IHM saisie fragment");
                    ancienSaisieFragment.preventSaveOnPause();
                    // The named entry is popped and the rebuilt fragment put back under the same
                    // name and tag, so the back stack keeps its shape.
                    fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().replace(R.id.tabletteFragmentLayout,
                                                  saisieFragment_,
                                                  TAG_FRAGMENT_SAISIE
                           ).addToBackStack(BACK_STACK_NAME).commit();
                } else {
                    Log.i("AMQP","On ne rafraichit pas l'IHM saisie fragment");
                }

            }

            if (navigationGraphiqueFragment_ != null && navigationGraphiqueFragment_.isVisible()) {
                if (navigationGraphiqueFragment_.ensemble() != null) {
                   // The graphical screen is rebuilt when its ensemble is an ancestor of any
                   // changed saisie, not only when it is listed itself.
                   boolean rebuildFragment  = SaisieRef.isAncestorOf(navigationGraphiqueFragment_.ensemble().id(), saisies);
                   if (rebuildFragment) {

                       Log.i("AMQP","On rafraichit l'IHM navigation graphique");
                       navigationGraphiqueFragment_ = TabletteNavigationGraphiqueFragment.newInstance(navigationGraphiqueFragment_.ensemble());
                       fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                       fm.beginTransaction().replace(R.id.tabletteFragmentLayout,
                                                      navigationGraphiqueFragment_,
                                                      TAG_FRAGMENT_NAVIGATION_GRAPHIQUE
                              ).addToBackStack(BACK_STACK_NAME).commit();
                   } else {
                       Log.i("AMQP","On ne rafraichit pas l'IHM navigation graphique");
                   }
                }
            }

            if (logoCMDFragment_ != null && logoCMDFragment_.isVisible()) {
                EnsembleRef ensembleToRefresh = logoCMDFragment_.ensemble();
                if (ensembleToRefresh != null) {
                    boolean rebuildFragment = SaisieRef.isInArray(ensembleToRefresh, saisies);
                    if (rebuildFragment) {
                        // The old logo fragment is told not to save on pause before being
                        // replaced, like the saisie one above.
                        logoCMDFragment_.preventSaveOnPause();
                        fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        logoCMDFragment_ = TabletteFragmentLogoCMDWithButtons.newInstance(ensembleToRefresh);
                        fm.beginTransaction().replace(R.id.tabletteFragmentLayout,
                                                      logoCMDFragment_,
                                                      TAG_FRAGMENT_LOGO_CMD
                                 ).addToBackStack(BACK_STACK_NAME).commit();
                    }
                }
            }
        }
    }

    @Subscribe
    public void onEvent(Evenement.SaisieEnregistree se) {
        // Saving or deleting a saisie refreshes the tree so its display follows the change.
        updateArborescence();
    }

    @Subscribe
    public void onEvent(Evenement.SaisieSupprimee se) {
        updateArborescence();
    }

    @Subscribe
    public void onEvent(Evenement.RafraichirAvancement ra) {
        // Progress is refreshed before the completion check; barcode results post this event after
        // saving.
        updateAvancement();
        showDialogIf100Percent();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowObservationsEnsemble soe) {
        // Observation, observation saisie and photo editor events route to the show methods; close
        // events pop back.
        showObservations(soe.ensembleRef_);
     }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowObservationsElement soe) {
        showObservations(soe.elementRef_);
     }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowSaisieObservation sso) {
        showSaisieObservation(sso.saisieRef_, sso.indexObservation_);
    }

    @Subscribe
    public void onEvent(TabletteEvenement.FermerObservationSaisie fos) {
        showFragmentPrecedent();
     }

    @Subscribe
    public void onEvent(TabletteEvenement.ValiderObservationSaisie vos) {
        // Validation or deletion runs before the pop, while the fragment is still the current one.
        observationSaisieFragment_.valider();
        showFragmentPrecedent();
      }

    @Subscribe
    public void onEvent(TabletteEvenement.SupprimerObservationSaisie sos) {
        observationSaisieFragment_.supprimer();
        showFragmentPrecedent();
    }

    @Subscribe
    public void onEvent(TabletteEvenement.ShowObservationPhotoEditor evt) {
        showObservationPhotoEditor(evt.saisiePhoto_);
     }

    @Subscribe
    public void onEvent(TabletteEvenement.FermerObservationPhotoEditor evt) {
        showFragmentPrecedent();
     }

    @Subscribe
    public void onEvent(TabletteEvenement.ValiderObservationPhotoEditor evt) {
        // Photo editor validation and deletion act on the field set by showObservationPhotoEditor,
        // then return to the screen below.
        observationPhotoEditorFragment_.valider();
        showFragmentPrecedent();
      }

    @Subscribe
    public void onEvent(TabletteEvenement.SupprimerObservationPhotoEditor evt) {
        observationPhotoEditorFragment_.supprimer();
        showFragmentPrecedent();
     }

    private void goToOrganisationActivite(OrganisationActivite.Item itemTrouve) {
        // A found item hides the keyboard and opens an element or an ensemble; an item that is
        // neither does nothing; no item shows a not-found toast.
        if (itemTrouve != null) {
            Vue.hideSoftInput(this);
            if (itemTrouve.isElement()) {
                showElement(itemTrouve.id_);
            } else if (itemTrouve.isEnsemble())
                showEnsemble(itemTrouve.id_);
        }
        else
        {
            Toast.makeText(TabletteActivityBase.this,
                                R.string.ensemble_ou_element_non_trouve,
                                   Toast.LENGTH_SHORT)
                   .show();
        }
    }


    @Subscribe
    public void onEvent(TabletteEvenement.RechercherPremierEnsembleOuElementParRfid chercherParRfid){
        // The first item whose RFID serial matches is opened; the event comes from
        // readRFIDSerialNumber.
        String rfidSerialNumber = chercherParRfid.rfid_sn_;

        OrganisationActivite.Item itemTrouve =  ensembleRef_.activite().searchFirstItemByRfidSn(rfidSerialNumber);

        goToOrganisationActivite(itemTrouve);

     }

    @Subscribe
    public void onEvent(TabletteEvenement.RechercherPremierEnsembleOuElementParCodeBarre chercherParCode){
        // Same lookup by barcode, posted from onActivityResult in search mode.
        String code_barre = chercherParCode.code_barre_;

        OrganisationActivite.Item itemTrouve =  ensembleRef_.activite().searchFirstItemByCodeBarre(code_barre);

        goToOrganisationActivite(itemTrouve);

     }

    @Subscribe
    public void onEvent(TabletteEvenement.RechercherPremierEnsembleOuElement chercherParCode){
        // Same lookup by free text.
        String text = chercherParCode.text_;

        OrganisationActivite.Item itemTrouve =  ensembleRef_.activite().searchFirstItem(text);

        goToOrganisationActivite(itemTrouve);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tapping or dragging outside a focused IconeEcranEditText makes it drop focus; the event
        // is always passed on to super afterwards.
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof IconeEcranEditText &&
                !v.getClass().getName().startsWith("android.webkit."))  {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are turned into the view's parent coordinates. Example: view
            // at screen x 300 with left 20 and right 220; rawX 100 gives 100 + 20 - 300 = -180,
            // below left, so focus is dropped.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((IconeEcranEditText)v).doLostFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the barcode request is handled here; every other request, such as the Play Services
        // resolution, goes to super.
        if (requestCode == RC_BARCODE_CAPTURE) {

            // A cancelled scan or a missing intent changes nothing except clearing the target
            // saisie below.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                // Remplit la saisie le cas échéant
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    String code_barre = barcode.displayValue;
                    Log.d("barcode", "barre code lu : "+code_barre);

                    // Search mode posts a search only when the activity allows barcode search, and
                    // leaves search mode in either case.
                    if (isRechercherParCodeBarre_) {
                        if (searchByCodeBarre()) {
                            TabletteEvenement.RechercherPremierEnsembleOuElementParCodeBarre evt = new TabletteEvenement.RechercherPremierEnsembleOuElementParCodeBarre(code_barre);
                            EventBus.getDefault().post(evt);
                        }

                        isRechercherParCodeBarre_ = false;
                    } else if (saisieCodeBarre_ != null) {
                        ElementRef elementRef = null;
                        // saisie de type élément
                        if (saisieCodeBarre_.type() == SaisieRef.TYPE_ELEMENT) {
                            // Only element-type saisies get an ElementRef; other types end with no
                            // action.
                            elementRef = new ElementRef(saisieCodeBarre_.activite(), saisieCodeBarre_.id_colonne_value());
                        } else {
                            elementRef = null;
                        }
                        if (elementRef != null) {
                            // élément code-barres 1D : comparaison avec le code attendu
                            if (elementRef.type() == ElementRef.TYPE_ELEMENT_CODE_BARRE_1D) {
                                String codeBarre1DElement = elementRef.codeBarre1D();
                                AlertDialog dialog = new AlertDialog.Builder(this).create();
                                // The comparison ignores case. Example: expected "AB12" and read
                                // "ab12" match, so the saisie gets "OK", is saved, and progress
                                // and displayed value events are posted before the success dialog.
                                if (codeBarre1DElement.toLowerCase().equals(code_barre.toLowerCase())) {
                                    // success
                                    saisieCodeBarre_.setValeur("OK");
                                    saisieCodeBarre_.saveWithTokenAndTime();
                                    EventBus.getDefault().post(new Evenement.RafraichirAvancement());
                                    Long id_valueColonne = saisieCodeBarre_.id_colonne_value();
                                    EventBus.getDefault().post(new Evenement.AfficherValeurEcran(id_valueColonne));
                                    dialog.setTitle(R.string.success_title);
                                    dialog.setIcon(android.R.drawable.ic_dialog_info);
                                    dialog.setMessage(getString(R.string.lecture_code_barre_succes_message));

                                } else {
                                    // erreur
                                    dialog.setTitle(R.string.error_title);
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.setMessage(getString(R.string.bar_code_incorrect));
                                }
                                dialog.show();
                            } else if (elementRef.type() == ElementRef.TYPE_ELEMENT_TEXTE_CODE_BARRE_1D) {
                                // élément code-barres relevé : la valeur lue est enregistrée
                                saisieCodeBarre_.setValeur(code_barre);
                                saisieCodeBarre_.saveWithTokenAndTime();
                                // On est conscient du fait que l'avancement change ainsi que tout le reste
                                EventBus.getDefault().post(new Evenement.RafraichirAvancement());
                                Long id_valueColonne = saisieCodeBarre_.id_colonne_value();
                                EventBus.getDefault().post(new Evenement.AfficherValeurEcran(id_valueColonne));
                                EventBus.getDefault().post(new Evenement.ReleveCodeBarre(code_barre));
                            }
                        }
                    }
                }
            }
            // Cleared after every barcode result, so a later scan never fills an old saisie.
            saisieCodeBarre_ = null;
        } else {
            // else call the super.onActivityResult for other cases
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void reloadFragment(Fragment f) {
    }
    NfcAdapter nfcAdapterForText_ = null;


}
