/*
 * Edits a single observation of an entry, made of free text and attached photos. The arguments
 * give the SaisieRef and the observation index, where -1 means new. onViewCreated shows the
 * element or ensemble name, adds the text field and, only on the first creation, loads the
 * existing text and photo ids. A camera capture is written to a temp file, and onActivityResult
 * compresses it, inserts it as a SaisiePhoto and records its id. valider re-parses all
 * observations of the entry, updates or appends this one and saves; supprimer deletes it only if
 * it already existed.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Fichier;
import com.ixrira.noyau.Observation;
import com.ixrira.noyau.Observations;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ObservationSaisieFragment extends Fragment {
    private static final String ARG_SAISIE_REF = "saisie";
    private static final String ARG_INDEX_OBSERVATION = "indexObservation";
    private SaisieRef saisie_;
    private int indexObservation_;
    private TextView itemNomView_;
    private ElementRef element_;
    private EnsembleRef ensemble_;
    private EditText textEdit_;
    private ImageView photoAddImage_;
    private PhotosPreviewerLayout photosPreviewerLayout_;
    /**
     * True until the first onViewCreated. Because the instance is retained, later view rebuilds
     * skip the reload and keep id_photos_ with the photos added since.
     */
    private boolean viewCreatedFirstTime_;
    /**
     * Remembered here because onActivityResult needs the path after the camera returns.
     */
    private String imageTmpFilePath;
    /**
     * Ids of the photos attached to this observation. Null until the first onViewCreated.
     */
    private ArrayList<Long> id_photos_;

    private View.OnClickListener onPhotoAddClick_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The path and the File name the same file in the app's files dir. Its single fixed
            // name means each capture overwrites the previous temp file.
            imageTmpFilePath = getActivity().getFilesDir() + "/" + IMAGE_TMP_FILE;
            File image = new File(getActivity().getFilesDir(), IMAGE_TMP_FILE);
            // A FileProvider content Uri lets the camera app write into this app's private
            // directory.
            Uri uri = FileProvider.getUriForFile(
                    getActivity(),
                    "com.ixrira.collectmydatasmartphone.fileprovider",
                    image);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    };

    private static final String IMAGE_TMP_FILE = "image.jpg";

    private static final int CAMERA_REQUEST = 1888;
    private static final int MY_CAMERA_PERMISSION_CODE = 100;

    public ObservationSaisieFragment() {
        Log.i("OSF", "Constructor");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled capture or a foreign request code is ignored. A read error is only printed,
        // and no photo is added.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                byte[] donnees = Pixel.reduceHeightAndCompressToJpegArray(Fichier.readFile(imageTmpFilePath));
                // -1L marks a record not yet stored. insert returns the new id, which is then kept
                // in id_photos_.
                SaisiePhoto saisiePhoto = new SaisiePhoto(saisie_.activite(), -1L);
                saisiePhoto.setData(donnees);
                long id = saisiePhoto.insert();
                id_photos_.add(id);
                photosPreviewerLayout_.addPhoto(saisiePhoto);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param saisie SaisieRef.
     * @return A new instance of fragment ObservationSaisieFragment.
     */
    public static ObservationSaisieFragment newInstance(final SaisieRef saisie, final int index_observation) {
        ObservationSaisieFragment fragment = new ObservationSaisieFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SAISIE_REF, saisie);
        args.putInt(ARG_INDEX_OBSERVATION, index_observation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Subscribe
    public void onEvent(Evenement.RafraichirObservationPhoto rafraichirObservationPhoto) {
        photosPreviewerLayout_.updatePhoto(rafraichirObservationPhoto.saisiePhoto_);
    }

    @Subscribe
    public void onEvent(Evenement.SupprimerObservationPhoto supprimerObservationPhoto) {
        supprimerPhoto(supprimerObservationPhoto.saisiePhoto_);
    }

    protected void supprimerPhoto(SaisiePhoto saisiePhoto) {
        photosPreviewerLayout_.supprimerPhoto(saisiePhoto);
        // Finds the position first and removes by int index. A photo that is not in the list
        // leaves it unchanged.
        int index = id_photos_.indexOf(saisiePhoto.id());
        if (index >= 0)
            id_photos_.remove(index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            saisie_ = (SaisieRef) getArguments().getSerializable(ARG_SAISIE_REF);
            indexObservation_ = getArguments().getInt(ARG_INDEX_OBSERVATION);
        }
        setRetainInstance(true);

        // Registered from onCreate to onDestroy, not onStart..onStop, so refresh and delete events
        // posted while this fragment is stopped still reach it.
        EventBus.getDefault().register(this);
        viewCreatedFirstTime_ = true;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_observation_saisie, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemNomView_ = (TextView) view.findViewById(R.id.observationItemNom);
        photoAddImage_ = (ImageView) view.findViewById(R.id.photoAdd);
        photoAddImage_.setOnClickListener(onPhotoAddClick_);

        // Any type other than TYPE_ELEMENT is treated as an ensemble.
        if (saisie_.type() == SaisieRef.TYPE_ELEMENT) {
            element_ = new ElementRef(saisie_.activite(), saisie_.id_colonne_value());
            itemNomView_.setText(element_.nom());
        } else {
            ensemble_ = new EnsembleRef(saisie_.activite(), saisie_.id_colonne_value());
            itemNomView_.setText(ensemble_.nom());
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.observationSaisieLayout);
        textEdit_ = new EditText(getActivity());
        textEdit_.setId(R.id.observationSaisieEditText);
        textEdit_.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // Width 0 with weight 85 lets the LinearLayout size the field from its weight instead of
        // its content.
        LinearLayout.LayoutParams paramEdit = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 85);
        textEdit_.setLayoutParams(paramEdit);
        layout.addView(textEdit_);

        photosPreviewerLayout_ = (PhotosPreviewerLayout) view.findViewById(R.id.observationsPhotosLayout);
        photosPreviewerLayout_.setLargeurPhoto(200);
        if (viewCreatedFirstTime_) {
            viewCreatedFirstTime_ = false;
            if (indexObservation_ >= 0) {
                // An existing observation is rebuilt from the entry's stored observation and photo
                // strings at indexObservation_.
                Observation observation = Observation.parseObservation(saisie_.activite(), saisie_.observation(), saisie_.photos(), indexObservation_);
                textEdit_.setText(observation.texte());
                ArrayList<SaisiePhoto> saisiePhotoBitmapList = observation.photos();
                photosPreviewerLayout_.setPhotosData(saisiePhotoBitmapList);
                id_photos_ = observation.idPhotos();
            } else {
                id_photos_ = new ArrayList<>();
            }
        }
    }

    public void valider() {
        Observations observations = Observation.parseObservations(saisie_.activite(),
                saisie_.observation(), saisie_.photos());
        // Commas become dots, e.g. "3,5" is saved as "3.5".
        String texte = textEdit_.getText().toString().replace(",", "."); // on remplace , par .
        Observation observation = null;
        // An existing observation gets its photo id list replaced; a new one is built and
        // appended. The text is set in both cases.
        if (indexObservation_ >= 0) {
            observation = observations.get(indexObservation_);
            observation.setIdPhotos(id_photos_);
        } else {
            observation = new Observation(saisie_.activite(), texte, id_photos_);
            observations.add(observation);
        }
        observation.setTexte(texte);
        observations.save(saisie_);
        // The observations are saved into the entry first; then the entry itself is saved with its
        // token and time.
        saisie_.saveWithTokenAndTime();
        EventBus.getDefault().post(new Evenement.RafraichirObservations());
        EventBus.getDefault().post(new Evenement.RafraichirObservationsBadge());
    }

    public void supprimer() {
        // A new observation (index -1) was never stored, so nothing is deleted and no event is
        // posted.
        if (indexObservation_ >= 0) {
            Observations observations = Observation.parseObservations(saisie_.activite(),
                    saisie_.observation(), saisie_.photos());
            observations.deleteObservation(saisie_, indexObservation_);
            EventBus.getDefault().post(new Evenement.RafraichirObservations());
            EventBus.getDefault().post(new Evenement.RafraichirObservationsBadge());
        }
    }
}
