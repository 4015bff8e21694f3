/*
 * Groups the event classes that the tablet screens exchange over the default EventBus. Each nested
 * class is a static, immutable message whose public final fields are set once in its constructor.
 * Subscribers are chosen by class, so the empty classes carry their whole meaning in their type.
 * The menus and navigation fragments post these events, and TabletteNavigationArborescenceFragment
 * subscribes to ShowSaisie.
 */
package com.ixrira.collectmydatasmartphone;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

/**
 * Acts only as a namespace: it holds no state, and every nested class is static, so events are
 * created without an enclosing TabletteEvenement.
 */
public class TabletteEvenement {

    /**
     * Posted with finishOnValidate false by the tree navigation and by the header fragment's next
     * and child navigation, and with true by the graphical navigation.
     */
    public static class ShowSaisie {
        public final ElementRef elementRef_;
        public final boolean finishOnValidate_;
        public ShowSaisie(ElementRef elementRef, boolean finishOnValidate) {
            elementRef_ = elementRef;
            finishOnValidate_ = finishOnValidate;
        }
    }

    public static class ShowSaisieEnsemble {
        public final EnsembleRef ensembleRef_;
        public ShowSaisieEnsemble(EnsembleRef ensembleRef) {
            ensembleRef_ = ensembleRef;
        }
    }

    /**
     * Carries only the numeric id, unlike the other ensemble events. Posters that hold an
     * EnsembleRef pass ensembleRef.id(), and any other ensemble details must be looked up again by
     * the receiver.
     */
    public static class ShowEnsemble {
        public final long id_ensemble_;
        public ShowEnsemble(long id_ensemble) {
            id_ensemble_ = id_ensemble;
        }
    }

    public static class ShowNavigationGraphique {
        public final EnsembleRef ensembleRef_;
        public ShowNavigationGraphique(EnsembleRef ensembleRef) {
            ensembleRef_ = ensembleRef;
        }
    }

    public static class ShowNavigationGenerique {
        public final EnsembleRef ensembleRef_;
        public ShowNavigationGenerique(EnsembleRef ensembleRef) {
            ensembleRef_ = ensembleRef;
        }
    }

    /**
     * Carries no data, so the receiver has to rely on its own state to know what to leave.
     * MonterEnsembleGenerique is posted by the header fragment's monter().
     */
    public static class MonterEnsembleGenerique {}
    public static class MonterEnsembleGraphique {}

    /**
     * Posted by the data entry menu's up button with the element being edited.
     */
    public static class MonterElementSaisie {
        public final ElementRef elementRef_;
        public MonterElementSaisie(ElementRef elementRef) {
            elementRef_ = elementRef;
        }
    }
    /**
     * Posted by the validate button, with finishOnValidate_ copied unchanged from that menu's
     * arguments.
     */
    public static class ValiderElementSaisie {
        public final ElementRef elementRef_; // élément en cours d'édition
        public final boolean finishOnValidate_;
        public ValiderElementSaisie(ElementRef elementRef, boolean finishOnValidate) {
            elementRef_ = elementRef;
            finishOnValidate_ = finishOnValidate;
        }
    }

    public static class ShowInstructionsEnsemble {
        public final EnsembleRef ensembleRef_;
        public ShowInstructionsEnsemble(EnsembleRef ensembleRef) {
            ensembleRef_ = ensembleRef;
        }
    }

    public static class ShowInstructionsElement {
        public final ElementRef elementRef_;
        public ShowInstructionsElement(ElementRef elementRef) {
            elementRef_ = elementRef;
        }
    }

    public static class ShowObservationsEnsemble {
        public final EnsembleRef ensembleRef_;
        public ShowObservationsEnsemble(EnsembleRef ensembleRef) {
            ensembleRef_ = ensembleRef;
        }
    }

    public static class ShowObservationsElement {
        public final ElementRef elementRef_;
        public ShowObservationsElement(ElementRef elementRef) {
            elementRef_ = elementRef;
        }
    }

    /**
     * Signals with no payload: two posts of the same class look identical to subscribers.
     * FermerObservations is posted by the observations menu's back button.
     */
    public static class FermerInstructions {}
    public static class FermerObservations {}
    public static class FermerObservationSaisie {}
    public static class SupprimerObservationSaisie {}
    public static class ValiderObservationSaisie {}
    public static class ShowInstructionPrecedente {}
    public static class ShowInstructionSuivante {}

    /**
     * Posted by the observations menu's add button with a freshly loaded SaisieRef and index -1.
     */
    public static class ShowSaisieObservation {
        public final SaisieRef saisieRef_;
        public final int indexObservation_; // -1 dans le cas d'une création
        public ShowSaisieObservation(SaisieRef saisieRef, int indexObservation) {
            this.saisieRef_ = saisieRef;
            this.indexObservation_ = indexObservation;
        }
    }

    public static class SupprimerObservationPhotoEditor {}
    public static class ValiderObservationPhotoEditor {}
    public static class FermerObservationPhotoEditor {}

    /**
     * Carries the SaisiePhoto that the editor opens.
     */
    public static class ShowObservationPhotoEditor {
        public final SaisiePhoto saisiePhoto_;
        public ShowObservationPhotoEditor(SaisiePhoto saisiePhoto) {
            this.saisiePhoto_ = saisiePhoto;
        }
    }

    /**
     * These three search events differ only in the key they carry: a free text, an rfid_sn_ value
     * or a code_barre_ value. Subscribers tell them apart by class alone.
     */
    public static class RechercherPremierEnsembleOuElement {
        public final String text_;
        public RechercherPremierEnsembleOuElement(String text) {
            text_ = text;
        }
    }

    public static class RechercherPremierEnsembleOuElementParRfid {
        public final String rfid_sn_;
        public RechercherPremierEnsembleOuElementParRfid(String rfid_sn) {
            rfid_sn_ = rfid_sn;
        }
    }

    public static class RechercherPremierEnsembleOuElementParCodeBarre {
        public final String code_barre_;
        public RechercherPremierEnsembleOuElementParCodeBarre(String code_barre) {
            code_barre_ = code_barre;
        }
    }


} // TabletteEvenement
