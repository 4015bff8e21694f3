/*
 * Header fragment for an ensemble: it shows the ensemble's name and hosts a
 * SimpleObservationFragment child. It also exposes up, instructions, next, add-child and
 * add-sibling actions that post TabletteEvenement events. newInstance passes the EnsembleRef, and
 * onCreate restores it and retains the instance. onViewCreated binds the name, the image buttons
 * and the child fragment, then hides all four buttons. The public methods expose the same actions
 * to callers, and performClickOnMessageImageView runs the message listener directly.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.OrganisationActivite;

import org.greenrobot.eventbus.EventBus;

public class TabletteFragmentLogoCMDWithButtons extends Fragment {
    private static final String ARG_ENSEMBLE_REF = "ensembleRef";

    /**
     * Set from the arguments in onCreate. The view code and every navigation method dereference
     * it, so newInstance needs a non-null ensemble.
     */
    protected EnsembleRef ensembleRef_;

    private TextView ensembleNomView_;
    private ImageView fleche_droite_;
    private ImageView fleche_monter_;
    private ImageView instructions_;
    private ImageView message_;
    /**
     * Becomes true only when a view is built for an ensemble with non-empty instructions, and
     * nothing resets it to false.
     */
    private boolean yaInstruction_ = false;

    /**
     * Created in onViewCreated only while null. Because the instance is retained, the field keeps
     * its value across view recreation, so no second child is added.
     */
    SimpleObservationFragment simpleObservationFragment_ = null;

    public boolean yaInstruction() {
        return yaInstruction_;
    }

    /**
     * Posts an event with no payload, so which ensemble is left is up to the receiver.
     */
    public void monter() {
        EventBus.getDefault().post(new TabletteEvenement.MonterEnsembleGenerique());
    }

    public void instruction() {
        EventBus.getDefault().post(new TabletteEvenement.ShowInstructionsEnsemble(ensembleRef_));
    }

    //------------------------------- SIMPLE OBSERVATION -----------------------------------

    public void preventSaveOnPause() {
        // Calling this before onViewCreated does nothing, since the child is still null.
        if (simpleObservationFragment_ != null) {
            simpleObservationFragment_.preventSaveOnPause();
        }
    }

    //------------------------------- NAVIGATION -------------------------------------------

    public void suivant() {
        OrganisationActivite.Item item;
        // Activities that are permanent by properties and inspection activities step to the next
        // item with nextItem; all others use nextItemNotDone.
        if (ensembleRef_.activite().isPermanenteParProprietes() || ensembleRef_.activite().proprietes().inspection()) {
            item = OrganisationActivite.nextItem(ensembleRef_);
        } else {
            item = OrganisationActivite.nextItemNotDone(ensembleRef_);
        }
        // A null item ends the walk quietly, and no event is posted.
        if (item == null) {
            // fin
        } else {
            // Elements open their data entry with finishOnValidate false. Ensembles are announced
            // by id only, so the EnsembleRef built for them serves only to produce that id.
            if (item.isElement()) {
                ElementRef elementRef = new ElementRef(ensembleRef_.activite(), item.id_);
                EventBus.getDefault().post(new TabletteEvenement.ShowSaisie(elementRef, false));
            } else {
                EnsembleRef ensembleRef = new EnsembleRef(ensembleRef_.activite(), item.id_);
                EventBus.getDefault().post(new TabletteEvenement.ShowEnsemble(ensembleRef.id()));
            }
        }
    }

    public void ajouterEnfant() {
        // Outside inspection activities this method does nothing. Inside them, childItem picks the
        // item and the same element/ensemble dispatch as in suivant follows.
        if (ensembleRef_.activite().proprietes().inspection()) {
            OrganisationActivite.Item item = OrganisationActivite.childItem(ensembleRef_);
            if (item == null) {
                // fin
            } else {
                if (item.isElement()) {
                    ElementRef elementRef = new ElementRef(ensembleRef_.activite(), item.id_);
                    EventBus.getDefault().post(new TabletteEvenement.ShowSaisie(elementRef, false));
                } else {
                    EnsembleRef ensembleRef = new EnsembleRef(ensembleRef_.activite(), item.id_);
                    EventBus.getDefault().post(new TabletteEvenement.ShowEnsemble(ensembleRef.id()));
                }
            }
        }
    }

    public void ajouterFrere() {
        // C'est identique au suivant
        suivant();
    }

    /**
     * The listener fields are created at construction, before onViewCreated attaches them.
     */
    private View.OnClickListener onClickFlecheMonter_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            monter();
        }
    };

    private View.OnClickListener onClickInstructions_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            instruction();
        }
    };

    private View.OnClickListener onClickFlecheDroite_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            suivant();
        }
    };

    public static TabletteFragmentLogoCMDWithButtons newInstance(EnsembleRef ensembleRef) {
        TabletteFragmentLogoCMDWithButtons fragment = new TabletteFragmentLogoCMDWithButtons();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENSEMBLE_REF, ensembleRef);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_logo_cmd_with_buttons, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ensembleRef_ = (EnsembleRef) getArguments().getSerializable(ARG_ENSEMBLE_REF);
        }
        // Retaining the instance keeps ensembleRef_, yaInstruction_ and simpleObservationFragment_
        // across configuration changes, and the null check on the child in onViewCreated relies on
        // this.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ensembleNomView_ = (TextView) view.findViewById(R.id.ensembleNom);
        // The title is refilled from nom() each time the view is created.
        ensembleNomView_.setText(ensembleRef_.nom());

        // Gestion des boutons
        fleche_monter_ = (ImageView)view.findViewById(R.id.fleche_monter);
        fleche_monter_.setOnClickListener(onClickFlecheMonter_);
        fleche_droite_ = (ImageView)view.findViewById(R.id.fleche_droite);
        fleche_droite_.setOnClickListener(onClickFlecheDroite_);
        instructions_ = (ImageView)view.findViewById(R.id.instructions);
        instructions_.setOnClickListener(onClickInstructions_);
        // An empty string hides the instructions image and leaves yaInstruction_ unchanged;
        // otherwise the flag is set. Either way the image is hidden again at the end of this
        // method.
        if (ensembleRef_.instructions().equals("")) {
            instructions_.setVisibility(View.INVISIBLE);
        } else {
            yaInstruction_ = true;
        }
        message_ = (ImageView)view.findViewById(R.id.message);
        // Clic sur le bouton message
        message_.setOnClickListener(new OnClickButtonMessageListener(getActivity(), ensembleRef_) {
            @Override
            protected void doFirst() {
                simpleObservationFragment_.save();
            }
        });

        // Simple observation fragment
        if (simpleObservationFragment_ == null) {
            simpleObservationFragment_ = SimpleObservationFragment.newInstance(ensembleRef_, null);
            // commit is asynchronous, so the child is not yet attached in
            // child_simple_observation_fragment when onViewCreated returns.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.child_simple_observation_fragment, simpleObservationFragment_).commit();
        }

        // Les boutons de ce fragment sont masqués
        fleche_droite_.setVisibility(View.GONE);
        // All four buttons end up GONE whatever was decided above, including the instructions
        // image.
        fleche_monter_.setVisibility(View.GONE);
        instructions_.setVisibility(View.GONE);
        message_.setVisibility(View.GONE);

    }

    /**
     * message_ is null before the first onViewCreated. Afterwards, performClick runs the message
     * listener, including the save in doFirst, even though the image is GONE.
     */
    public void performClickOnMessageImageView() {
        if (message_!=null) {
            message_.performClick();
        }
    }

    public EnsembleRef ensemble() {
        return this.ensembleRef_;
    }

} // TabletteFragmentLogoCMDWithButtons
