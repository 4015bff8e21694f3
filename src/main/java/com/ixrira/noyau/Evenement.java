package com.ixrira.noyau;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Each nested class is one message kind for EventBus, whose subscribers are matched by event
 * class. Fields are final, so a receiver cannot change what the sender set.
 */
public class Evenement {

	/// Déclenché quand l'emplacement d'une
	/// saisie de localisation a été détecté.
	public static class CoordonneesGPS {
		public final double latitude_;
		public final double longitude_;
		public CoordonneesGPS( double lat, double lon ) {
			latitude_ = lat;
			longitude_ = lon;
		}
	}

	/// Déclenché pour demander aux fragments sollicitant RFID de lancer la recherche.
	public static class LireRFID {
		public final SaisieRef saisieRef_;
		public LireRFID( SaisieRef saisie_ref ) {
			saisieRef_ = saisie_ref;
		}
	}
	/// Déclenché pour demander aux fragments sollicitant NFC de lancer la recherche.
	public static class LireNFCTexte {
		public final SaisieRef saisieRef_;
		public LireNFCTexte( SaisieRef saisie_ref ) {
			saisieRef_ = saisie_ref;
		}
	}

	/// Déclenché quand l'activity a détecté le texte NFC
	public static class TexteNFCLu {
		public final String valeur_;
		public TexteNFCLu( String valeur ) {
			valeur_ = valeur;
		}
	}

	/// Déclenché pour demander aux fragments sollicitant la lecture du code barre de lancer la recherche.
	public static class DetectOneCodeBarre {
	}

	/// Déclenché pour demander aux fragments sollicitant la lecture du code barre de lancer la recherche.
	public static class LireCodeBarre {
		public final SaisieRef saisieRef_;
		public LireCodeBarre( SaisieRef saisie_ref ) {
			saisieRef_ = saisie_ref;
		}
	}

	/// Demande au fragment de prendre une photo à partir de l'appareil photo.
	public static class PrendrePhoto {
		public final Fragment fragment_;
		public PrendrePhoto( Fragment fragment ) {
			fragment_ = fragment;
		}
	}

	/// Demande au fragment de choisir une photo.
	public static class ChoisirPhoto {
		public final Fragment fragment_;
		public ChoisirPhoto( Fragment fragment ) {
			fragment_ = fragment;
		}
	}

	/// Déclenché pour rafraichir la vue
	/// des observations.
	public static class RafraichirObservations {
	}

	/// Demande le retour à l'accueil.
	public static class Home {
	}

	/// Déclenché pour changer la couleur du crayon.
	public static class SetCouleurCrayon {
		public final int couleur_;
		public SetCouleurCrayon( int couleur ) {
			couleur_ = couleur;
		}
	}

	/// Déclenché pour revenir à l'image originale.
	public static class SetImageOriginale {
	}

	/// Déclenché pour mettre à jour le badge
	public static class RafraichirObservationsBadge {
	}

	/// Déclenché pour mettre à jour la visibilité du bouton d'instructions
	public static class UpdateInstructionButtonVisibility {
	}

	/// Déclenché pour rafraichir l'observation photo.
	public static class RafraichirObservationPhoto {
		public final SaisiePhoto saisiePhoto_;
		public RafraichirObservationPhoto( SaisiePhoto saisie ) {
			saisiePhoto_ = saisie;
		}
	}

	/// Déclenché pour supprimer une observation photo
	public static class SupprimerObservationPhoto {
		public final SaisiePhoto saisiePhoto_;
		public SupprimerObservationPhoto( SaisiePhoto saisie ) {
			saisiePhoto_ = saisie;
		}
	}

	// L'usager souhaite le formulaire associé à cette saisie.
	public static class AfficherSaisie {
		/**
		 * Carries the organisation record whose form is to be shown.
		 */
		public final OrganisationActivite organisationActivite_;
		public AfficherSaisie( OrganisationActivite organisationActivite ) {
			organisationActivite_ = organisationActivite;
		}
	}

	// Demande l'affichage de la valeur saisie pour cet élément.
	public static class AfficherValeurEcran {
		/**
		 * Identifier of the element whose entered value should be displayed.
		 */
		public final long id_element_;
		public AfficherValeurEcran( long id_element ) {
			id_element_ = id_element;
		}
	}

	// Déclenché pour demander à l'interface de se mettre à jour
	// avec la progression, l'avancement.
	public static class RafraichirAvancement {
	}

	// Déclenché pour demander à l'interface de simuler une manipulation
	// correspondant à un swipe à droite.
	public static class SwipeRight {
	}

	// Déclenché pour demander à l'interface de simuler une manipulation
	// correspondant à un swipe à gauche.
	public static class SwipeLeft {
	}

	/// Déclenché quand l'usager change l'activité
	/// mémorisée courante.
	public static class CurrentActiviteMemoriseeChanged {
		public final ActiviteMemoriseeRef activiteMemorisee_;
		public CurrentActiviteMemoriseeChanged( ActiviteMemoriseeRef activite ) {
			activiteMemorisee_ = activite;
		}
	}

	/// Déclenché après enregistrement d'une saisie.
	public static class SaisieEnregistree {
		public final SaisieRef saisie_;
		public SaisieEnregistree( SaisieRef saisie ) {
			saisie_ = saisie;
		}
	}

	/// Déclenché après suppression d'une saisie
	public static class SaisieSupprimee {
	}

	/// Demande à recharger les données avant d'actualiser l'ihm.
	public static class RafraichirActivitesMemorisees {
	}

	/// Déclenché quand un code barre a été relevé.
	public static class ReleveCodeBarre {
		public final String code_barre_;
		public ReleveCodeBarre( String code_barre ) {
			code_barre_ = code_barre;
		}
	}

	/// Déclenché quand l'usager appuie sur le bouton de validation du clavier
	/// ou d'un objet.
	public static class Validation {
	}

	/// Déclenché quand le synchronisation des données saisies de
	/// l'activité permanente en tâche de fond avec le serveur
	/// se termine.
	public static class ActivitePermanenteSynchronisee {
		/**
		 * Hands the post to the main looper so subscribers get it on the UI thread, whatever
		 * thread calls this. It returns before the event is posted.
		 */
		public static void postEventBusToMainThread()
		{
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					// A new instance is posted each time, so no state is shared between
					// deliveries.
					EventBus.getDefault().post(new ActivitePermanenteSynchronisee());
				}
			});
		}
	}

	/// Déclenché quand l'activité est en modifications non synchronisées.
	public static class ActivitePermanenteNonSynchronisee {
		/**
		 * Same main-thread hand-off as ActivitePermanenteSynchronisee. Because the post is queued,
		 * it can reach subscribers after events posted directly from the main thread in the
		 * meantime.
		 */
		public static void postEventBusToMainThread()
		{
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new ActivitePermanenteNonSynchronisee());
				}
			});
		}
	}

	/// Déclenché pour notifier l'UI principale du changement d'état d'une ou plusieurs
	/// saisies.
	public static class UpdateIHM {
		/**
		 * The list is stored as given, not copied, so later changes by the sender are seen by
		 * every subscriber.
		 */
		public final ArrayList<SaisieRef> saisies_;
		public UpdateIHM( ArrayList<SaisieRef> saisies ) {
			saisies_ = saisies;
		}
	}


}
