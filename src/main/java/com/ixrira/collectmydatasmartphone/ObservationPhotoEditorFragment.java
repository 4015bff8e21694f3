/*
 * Shows one observation photo as the background of a drawing view so the user can draw on it, and
 * saves the result when the fragment pauses. newInstance puts the photo in the arguments, onCreate
 * reads it back, and onViewCreated binds it to the BitmapEditorView. While started, the fragment
 * listens on the default EventBus for pen colour and restore-original events. valider, run from
 * onPause, stores a compressed copy only when the drawing view reports a change, then posts
 * refresh events. supprimer posts a sticky request to remove the photo.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisiePhoto;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment d'edition d'une photo d'observation.
 */
public class ObservationPhotoEditorFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads; both must use the same key.
     */
    private static final String ARG_SAISIE_PHOTO = "saisiePhoto";
    private SaisiePhoto saisiePhoto_;
    private ImageView fleche_monter_, corbeille_;

    /**
     * Callbacks run by the arrow and trash clicks. Either may be null, and then the click does
     * nothing.
     */
    private BoutonEcouteur onClickFlecheMonter_, onClickCorbeille_;
    BitmapEditorView bitmapEditorView_;
    /**
     * Set once the original photo has been restored. The instance is retained, so a recreated view
     * still shows the original instead of the edited bitmap.
     */
    boolean backgroundImageOriginale = false;

    void setOnClickFlecheMonter(final BoutonEcouteur onClickFleche) {
        onClickFlecheMonter_ = onClickFleche;
    }

    void setOnClickCorbeille(final BoutonEcouteur onClickCorbeille) {
        onClickCorbeille_ = onClickCorbeille;
    }


    /**
     * Single-method callback used by the hosting code to react to the arrow and trash clicks.
     */
    public interface BoutonEcouteur {
        public void clic();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ObservationPhotoEditorFragment() {
    }

    /**
     * The photo travels in the arguments bundle so the framework can recreate the fragment with
     * the same photo.
     */
    @SuppressWarnings("unused")
    public static ObservationPhotoEditorFragment newInstance(final SaisiePhoto saisiePhoto) {
        ObservationPhotoEditorFragment fragment = new ObservationPhotoEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SAISIE_PHOTO, saisiePhoto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to onStart..onStop, so pen colour and restore events only reach
        // a visible fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onPause() {
        Log.i("PhotoFragment", "onPause");
        // Edits are persisted every time the fragment leaves the foreground. This needs
        // bitmapEditorView_, so onViewCreated must already have run.
        valider();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            saisiePhoto_ = (SaisiePhoto) getArguments().getSerializable(ARG_SAISIE_PHOTO);
        }
        Log.i("OPEF", "onCreate");
        // Retaining keeps saisiePhoto_ and backgroundImageOriginale across configuration changes;
        // only the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_observation_photo_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bitmapEditorView_ = view.findViewById(R.id.observationPhotoEditorBitmapView);
        // Chooses the original photo when it was restored earlier, and the current edited bitmap
        // otherwise.
        if (backgroundImageOriginale) {
            bitmapEditorView_.drawingView().setBackgroundBitmap(saisiePhoto_.photoOriginaleBitmap());
        } else
            bitmapEditorView_.drawingView().setBackgroundBitmap(saisiePhoto_.bitmap());

        fleche_monter_ = (ImageView) view.findViewById(R.id.fleche_monter);
        fleche_monter_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickFlecheMonter_ != null) {
                    onClickFlecheMonter_.clic();
                }
            }
        });
        corbeille_ = (ImageView) view.findViewById(R.id.corbeille);
        corbeille_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickCorbeille_ != null) {
                    onClickCorbeille_.clic();
                }
            }
        });
        // Both buttons start hidden. performClickOnCorbeille and performClickOnMonter can still
        // run their listeners from code.
        fleche_monter_.setVisibility(View.GONE);
        corbeille_.setVisibility(View.GONE);
    }

    public void performClickOnCorbeille() {
        // corbeille_ stays null until onViewCreated, so an early call does nothing.
        if (corbeille_ != null)
            corbeille_.performClick();
    }

    public void performClickOnMonter() {
        if (fleche_monter_ != null)
            fleche_monter_.performClick();
    }

    @Subscribe
    public void onEvent(final Evenement.SetCouleurCrayon setCouleurCrayon) {
        // A colour event can arrive before the view exists; it is then dropped.
        if (bitmapEditorView_ != null)
            bitmapEditorView_.drawingView().setCrayonColor(setCouleurCrayon.couleur_);
    }

    @Subscribe
    public void onEvent(final Evenement.SetImageOriginale setImageOriginale) {
        final DrawingView drawingView = bitmapEditorView_.drawingView();
        final Bitmap bitmapOriginale = saisiePhoto_.photoOriginaleBitmap();
        // With no original photo, nothing changes and the flag stays false. Otherwise strokes are
        // erased first, so the restored photo shows without drawn lines.
        if (bitmapOriginale != null) {
            drawingView.effacerTraits();
            drawingView.setBackgroundBitmap(bitmapOriginale);
            drawingView.invalidate();
            backgroundImageOriginale = true;
        }
    }

    public void supprimer() {
        // Posted sticky, so a subscriber that registers later still gets the request.
        // ObservationSaisieFragment reacts by removing the photo from its preview and id list.
        EventBus.getDefault().postSticky(new Evenement.SupprimerObservationPhoto(saisiePhoto_));
    }

    public void valider() {
        final DrawingView drawingView = bitmapEditorView_.drawingView();
        // An unmodified drawing saves nothing and posts no events.
        if (drawingView.yaModification()) {
            final byte[] donnees = Pixel.reduceHeightAndCompressToJpegArray(drawingView.bitmap());
            saisiePhoto_.setData(donnees);
            saisiePhoto_.save();
            // One event refreshes the observation lists; the other carries this photo so
            // ObservationSaisieFragment can update its preview.
            EventBus.getDefault().post(new Evenement.RafraichirObservations());
            EventBus.getDefault().post(new Evenement.RafraichirObservationPhoto(saisiePhoto_));
        }
    }
}
