/*
 * Lets the user edit the first observation of an entry, a text plus a list of photo ids, and
 * attach camera or gallery photos, for an element or a set of elements given as arguments. The
 * entry is reloaded from storage through getSaisie whenever needed rather than kept in a field.
 * onCreate reads the arguments, onViewCreated loads the text, builds the photo list view and
 * registers on the default EventBus, and onDestroy unregisters. Photo requests, deletions and
 * refreshes arrive as bus events, and adding or deleting a photo writes to storage at once. The
 * text is also saved on pause unless preventSaveOnPause was called.
 */
package com.ixrira.collectmydatasmartphone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Fichier;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.Observation;
import com.ixrira.noyau.Observations;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;
import com.ixrira.noyau.UriUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SimpleObservationFragment extends Fragment {
    /**
     * Argument keys; newInstance stores both refs and onCreate reads them back, either may be
     * null.
     */
    protected final static String ARG_ENSEMBLE_REF = "ensembleRef";
    protected final static String ARG_ELEMENT_REF = "elementRef";
    /**
     * Camera output file name inside the app's private files directory; every capture overwrites
     * it.
     */
    private final static String IMAGE_TMP_FILE = "image.jpg";

    /**
     * Request codes that tell gallery and camera results apart in onActivityResult.
     */
    private final static int SELECT_PICTURE = 2000;
    private final static int CAMERA_REQUEST = 1888;
    private final static int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Path of the camera output, recomputed from the files directory when the result arrives.
     */
    private String imageTmpFilePath;

    // Indique si l'observation est sauvegardée lors de la mise en pause
    private boolean doSaveOnPause_ = true;

    /**
     * Once called, the flag stays false for this instance, so onPause no longer writes the text.
     */
    public void preventSaveOnPause() {
        doSaveOnPause_ = false;
    }

    // Paramètres si permet de créer un fragment permettant de saisir
    // un ensemble d'éléments
    protected EnsembleRef ensembleRef_;

    // Paramètres si permet de créer un fragment permettant de saisir
    // un élément qui fait partie d'un ensemble
    protected ElementRef elementRef_;

    // Zone de description des observations
    protected EditText observationEdit_;

    // Layout contenant les observations avec photos
    protected LinearLayout observationLayout_;

    // Vue pour afficher un ensemble d'observations
    protected ObservationsListeViewCustom observationsListeView_;

    @Subscribe
    public void onEvent(Evenement.ChoisirPhoto event) {
        // Every instance listens on the same default bus, so the event names its target fragment
        // and the others ignore it.
        if (this == event.fragment_) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The pick comes back with SELECT_PICTURE and is handled in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    @Subscribe
    public void onEvent(Evenement.PrendrePhoto event) {
        if (this == event.fragment_) {

            // Without camera permission a request is made and nothing is launched; the user has to
            // trigger the photo again after granting.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageTmpFilePath = getActivity().getFilesDir() + "/" + IMAGE_TMP_FILE;
                File imageFile = new File(getActivity().getFilesDir(), IMAGE_TMP_FILE);

                // The camera app cannot write into private storage directly, so it gets a content
                // URI from FileProvider; the authority must match the provider declared for the
                // app.
                Uri imageUri = FileProvider.getUriForFile(getActivity(),"com.ixrira.collectmydatasmartphone.fileprovider",imageFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CAMERA_REQUEST);
            } else {
                requestCameraPermission();
            }
        }
    }

    private void requestCameraPermission() {
        Log.w("Camera", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // The answer is delivered to the hosting activity, since the request is made on it rather
        // than on this fragment.
        ActivityCompat.requestPermissions(getActivity(), permissions, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Returns true when write storage access is held or implied by the platform version; otherwise
     * starts a request with code 1 and returns false at once, before the user answers.
     */
    public boolean isStoragePermissionGranted() {
        Activity a = getActivity();
        if (Build.VERSION.SDK_INT >= 23) {
            if (a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("EXT_STORE", "Permission is granted");
                return true;
            } else {
                Log.v("EXT_STORE", "Permission is revoked");
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("EXT_STORE","Permission is granted");
            return true;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or pick gives a non-OK result and changes nothing.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                ActiviteMemoriseeRef activiteMemorisee
                        = getActiviteMemorisee();
                if (activiteMemorisee != null) {
                    // Recomputed because the field is not kept if the fragment is recreated while
                    // the camera app is in front.
                    imageTmpFilePath = getActivity().getFilesDir() + "/" + IMAGE_TMP_FILE;
                    // Reads the captured file and rotates it by its EXIF orientation before
                    // encoding.
                    Bitmap bitmap = Pixel.exifRotation(imageTmpFilePath);
                    byte[] photoArray = Pixel.toJpegArray(bitmap);
                        // The entry gets the rotated JPEG; a copy of the captured file is then
                        // added to the phone gallery.
                        savePictureInSaisie(activiteMemorisee, photoArray);

                        // Copie de la photo dans la galerie du téléphone
                        MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), imageTmpFilePath,
                                "CollectMyData.Photo."+System.currentTimeMillis(), "Une observation prise avec l'application CollectMyData");
                }
            } catch (IOException e) {
                // Errors are only logged; whatever was stored before the failing call stays
                // stored.
                e.printStackTrace();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) {
            Uri selectedImageUri = data.getData();
            // Turns the content URI into a file path; a null path skips the photo without notice.
            String realPath = UriUtil.getPathFromUri(getActivity(), selectedImageUri);

            if (realPath != null) {
                try {
                    ActiviteMemoriseeRef activiteMemorisee = getActiviteMemorisee();
                    if (activiteMemorisee != null)
                        savePictureInSaisie(activiteMemorisee, Fichier.readFile(realPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void savePictureInSaisie(ActiviteMemoriseeRef activiteMemorisee, byte[] byteArrayData)
    {
        // Every photo, from camera or gallery, is reduced and recompressed before storage.
        byteArrayData = Pixel.reduceHeightAndCompressToJpegArray(byteArrayData);
        // Position 0 of the list view, so the newest photo appears first.
        int numPhoto = 0; // ajout en début de liste
        SaisiePhoto photo = new SaisiePhoto(activiteMemorisee,-1L);
        photo.setData(byteArrayData);
        // Stored right away, before the list view and the observation are updated.
        photo.insert();
        observationsListeView_.addSaisiePhoto(numPhoto,photo);
        observationsListeView_.update();

        // Sauvegarde immédiate de la liste des photos
        SaisieRef saisie = getSaisie();
        if (saisie != null)
            saveFirstObservation(saisie);

    }


    private String getRealPathFromURI(Uri uri) {
        String filePath = null;
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = getActivity().getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }


    /**
     * Either ref may be null; getSaisie uses the element first and falls back to the set.
     */
    public static SimpleObservationFragment newInstance(EnsembleRef ensembleRef, ElementRef elementRef) {
        Bundle args = new Bundle();
        SimpleObservationFragment fragment = new SimpleObservationFragment();
        args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
        args.putSerializable(ARG_ELEMENT_REF, elementRef);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_observation_fragment,
                container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave both refs null, so getSaisie and getActiviteMemorisee then
        // return null.
        if (getArguments() != null) {
            ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
            elementRef_ = (ElementRef) getArguments().getSerializable(ARG_ELEMENT_REF);
        }
        Log.i("SOFragment", "onCreate");
        // Demande l'autorisation d'écrire dans les fichiers
        isStoragePermissionGranted();
    }

    @Override
    public void onResume() {
        Log.i("SOFragment", "onResume");

        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.i("SOFragment", "onDestroy");
        // Matches the registration in onViewCreated so the bus stops delivering to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view,
                              Bundle savedInstanceState) {
        observationEdit_ = (EditText) view.findViewById(R.id.observationEdit);
        observationLayout_ = (LinearLayout) view.findViewById(R.id.observationsLayout);

        SaisieRef saisie = getSaisie();

        if (saisie != null) {
            loadObservations(saisie);
        }
        // onViewCreated can run again for the same instance when its view is rebuilt, and
        // registering twice on EventBus throws, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        else
            Log.i("SOFrag","SimpleObservationFragment already registered");

        observationEdit_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only a finger lift is examined, and returning false lets the field handle the
                // touch normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable d = observationEdit_.getCompoundDrawables()[Configuration.DRAWABLE_RIGHT];
                    // A lift counts as a tap on the right icon when x lies within the icon's width
                    // from the right edge; e.g. a 600 px field with a 48 px icon reacts for x >=
                    // 552.
                    if (d != null && event.getX()
                            >= (observationEdit_.getWidth() - d.getBounds().width())) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.sure_delete_observation_and_photos_message)
                                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs only after the user confirms in the dialog.
                                        supprimerObservationEtPhotos();
                                    }
                                })
                                .setNegativeButton(R.string.no_button, null)
                                .create()
                                .show();
                    }
                }
                return false;
            }
        });
    }

    private void supprimerObservationEtPhotos() {
        SaisieRef saisie = getSaisie();
        if (saisie != null) {
            Observations observations = Observation.parseObservations(saisie.activite(),
                    saisie.observation(),
                    saisie.photos());
            // With no observation there is nothing to delete and the view is left as it is.
            if (observations.size() > 0) {
                // Database writes are serialized through the shared mutex, like photo deletion
                // below.
                synchronized (Globale.dbMutex) {
                    observations.deleteObservation(saisie, 0);
                }
                reloadObservations();
            }
        }
    }


    @Subscribe
    public void onEvent(Evenement.RafraichirObservations event)
    {
        reloadObservations();
    }

    private void loadFirstObservationTexte(SaisieRef saisie) {
        // Récupère la première observation
        Observations observations = Observation.parseObservations(saisie.activite(),
                saisie.observation(),
                saisie.photos());
        // Only the first observation's text is shown; with none, the field keeps whatever text it
        // had.
        if (observations.size() > 0) {
            String texte = observations.get(0).texte();
            observationEdit_.setText(texte);
        }
    }

    protected void loadObservations(SaisieRef saisie) {
        loadFirstObservationTexte(saisie);
        // The list view is rebuilt on each load, so observationsListeView_ is replaced and the old
        // one dropped.
        observationLayout_.removeAllViews();

        Log.i("SaisieFrag", "loadObservations()");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        observationsListeView_ = new ObservationsListeViewCustom(getActivity(), saisie);
        observationsListeView_.setLayoutParams(params);
        // Links the list view back to this fragment.
        observationsListeView_.registerFragment(this);
        observationLayout_.addView(observationsListeView_);

        // The trash icon appears only when the entry has an observation; clearing it otherwise
        // disables the delete tap, since the touch test needs a right drawable.
        if (saisie.yaObservation()) {

        Drawable trash = getResources().getDrawable(R.drawable.bouton_moins);

        observationEdit_.setCompoundDrawablesWithIntrinsicBounds(null, null, trash, null);
        } else {
            observationEdit_.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Prefers the set's activity when both refs exist, whereas getSaisie prefers the element.
     */
    private ActiviteMemoriseeRef getActiviteMemorisee() {

        if (ensembleRef_ != null) {
            return ensembleRef_.activite();
        }
        else if (elementRef_ != null) {
            return elementRef_.activite();
        }
        return null;
    }

    /**
     * Builds a fresh reference and loads it from storage on every call; returns null when neither
     * ref was given.
     */
    private SaisieRef getSaisie() {
        SaisieRef saisie = null;
        if (elementRef_ != null) {
            saisie = new SaisieRef(elementRef_.activite());
            saisie.load(elementRef_.idElement(), SaisieRef.TYPE_ELEMENT);
        } else if (ensembleRef_ != null) {
            saisie = new SaisieRef(ensembleRef_.activite());
            saisie.load(ensembleRef_.id(), SaisieRef.TYPE_ENSEMBLE);
        }
        return saisie;
    }


    /**
     * Removes the photo id from the stored entry; the caller reloads the view afterwards.
     */
    protected void supprimerPhoto(SaisiePhoto saisiePhoto) {
        SaisieRef saisie = getSaisie();
        if (saisie != null) {
            // Suppression de la photo dans l'observation
            saisie.supprimerPhoto(saisiePhoto.id());
        }
    }

    public void save() {
        SaisieRef saisie = getSaisie();
        if (saisie != null) {
            saveFirstObservation(saisie);
        }
    }

    @Override
    public void onPause() {
        Log.i("SOFragment", "onPause");
        // Saving before the parent pause keeps the text typed so far even if the fragment never
        // resumes.
        if (doSaveOnPause_)
            save();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("SOFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void saveFirstObservation(SaisieRef saisie)
    {
        Observations observations = Observation.parseObservations(saisie.activite(),
                saisie.observation(),
                saisie.photos());
        // Before the view exists there is nothing to read, so nothing is saved and no event is
        // posted.
        if (observationEdit_ != null) {
            boolean updated = false;

            // Commas become periods, e.g. "3,5 cm" is stored as "3.5 cm", and the comparisons
            // below use the converted text.
            String texteObservation = observationEdit_.getText().toString().replace(",", ".");
            // Photo ids currently listed for the first observation, in list order.
            ArrayList<Long> idPhotos = observationsListeView_.idsPhoto(0);

            Observation observation;
            if (observations.size() > 0) {
                // Mise à jour de l'observation
                observation = observations.get(0);
                // An existing observation is rewritten only if its text or its photo id list
                // differs from what is stored.
                updated |= !observation.texte().equals(texteObservation);
                updated |= !observation.idPhotos().equals(idPhotos);

                // Ids are set even when unchanged; they reach storage only through the save below.
                observation.setIdPhotos(idPhotos);
            } else {
                // Créer l'observation
                updated |= !texteObservation.equals("");
                // A new observation is saved only with a non-empty text or at least one photo;
                // e.g. empty text and no photos add it to the in-memory list but write nothing.
                updated |= (idPhotos.size() > 0);

                observation = new Observation(saisie.activite(),
                        texteObservation,
                        idPhotos);
                observations.add(observation);
            }
            if (updated) {
                observation.setTexte(texteObservation);

                // Sauvegarde de l'observation
                observations.save(saisie);

            }
            // Posted even when nothing changed; this fragment also receives RafraichirObservations
            // and rebuilds itself from storage.
            EventBus.getDefault().post(new Evenement.RafraichirObservations());
            EventBus.getDefault().post(new Evenement.RafraichirObservationsBadge());
        }
    }

    /**
     * Re-reads the entry and rebuilds the text and photo list from storage.
     */
    protected void reloadObservations() {
        SaisieRef saisie = getSaisie();
        if (saisie != null) {
            loadObservations(saisie);
        }
    }

    /**
     * Sticky, so a deletion posted while this fragment was not registered is delivered once it
     * registers.
     */
    @Subscribe(sticky = true)
    public void onEvent(Evenement.SupprimerObservationPhoto event) {
        synchronized (Globale.dbMutex) {
            supprimerPhoto(event.saisiePhoto_);
        }

        reloadObservations();
        // Notifies progress, observation and badge listeners, e.g. SaisieActivity updates its
        // badge.
        EventBus.getDefault().post(new Evenement.RafraichirAvancement());
        EventBus.getDefault().post(new Evenement.RafraichirObservations());
        EventBus.getDefault().post(new Evenement.RafraichirObservationsBadge());

        // Removed after handling so the same deletion is not replayed to the next registration.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
