package com.ixrira.noyau;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes a permanent activity's saisies with the server in the background. The constructor
 * turns every local saisie and its history ids into JSON and prepares the request. onPreExecute
 * marks the activity as not synchronized. The background step downloads the newer saisies and
 * imports them under Globale.dbMutex. onPostExecute then posts the imported list and a
 * synchronized event.
 */
public class GetLastSaisiesActivitePermanenteAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private ActiviteMemoriseeRef activite_;
	private GetLastSaisiesActivitePermanente getLastSaisiesActivitePermanente_;
	/**
	 * Stays null until an import has run; onPostExecute posts events only when it is set.
	 */
	private ArrayList<SaisieRef> saisiesImported_ = null;

	public GetLastSaisiesActivitePermanenteAsyncTask( Context context, ActiviteMemoriseeRef activite )
	{
		activite_ = activite;
		// If building the JSON throws, the request stays null and the task ends with false without
		// sending anything.
		JSONArray json_saisies = null;
		try {
			json_saisies = toJson(activite);
			String id_session = Globale.instance().jeton();
			String json_saisies_str = json_saisies.toString();
			getLastSaisiesActivitePermanente_ = new GetLastSaisiesActivitePermanente( Configuration.GET_LAST_SAISIES_ACTIVITE_PERMANENTE,
					  activite.id_activite(),
					  id_session,
					  json_saisies_str, context );

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPreExecute()
	{
		// Marks the activity as not synchronized before the request starts; the matching
		// synchronized event follows only after a successful import.
		Evenement.ActivitePermanenteNonSynchronisee.postEventBusToMainThread();
	}

	/**
	 * Can be called directly to run the request and import on the current thread; the events from
	 * onPreExecute and onPostExecute are then not posted.
	 */
	public Boolean doInForeground()
	{
		// Sends the request, then imports the downloaded
		// saisies into the activity
		Boolean ok = false;
		if( getLastSaisiesActivitePermanente_ != null ) {
			DownloadedFile downloadedFile = getLastSaisiesActivitePermanente_.send();

			// An empty file, which the request returns for a refused name or a failed save,
			// imports nothing and leaves the result false.
			if (downloadedFile.size() > 0) {
				synchronized( Globale.dbMutex ) {
					saisiesImported_ = ActiviteMemoriseeRef.exportSaisiesTo(downloadedFile.savePath(), activite_);
					ok = true;
				}
			}
		}

		return ok;
	}

	@Override
	protected Boolean doInBackground(Void[] params) {
		return doInForeground();
	}

	@Override
	protected void onPostExecute( Boolean done ) {
		if( done )
		{
			if( saisiesImported_ != null ) {
				EventBus.getDefault().post( new Evenement.UpdateIHM( saisiesImported_ ) );
				EventBus.getDefault().post( new Evenement.ActivitePermanenteSynchronisee() );
			}
		}
	}

	private void updateActiviteMemorisee( String date_ksq ) {
	}

	/**
	 * Builds one JSON object per local saisie: its history id, its element or ensemble id by type,
	 * the image saisie ids for an image element, and an id pair for each photo. The whole walk
	 * holds Globale.dbMutex, so no other holder of the mutex changes the database midway.
	 */
	private static JSONArray toJson( ActiviteMemoriseeRef activite_memorisee ) throws JSONException {

		JSONArray array = new JSONArray();

		synchronized( Globale.dbMutex ) {

			ArrayList<SaisieRef> saisies = SaisieRef.getAllSaisies(activite_memorisee);

			for (SaisieRef saisie : saisies) {

				ActiviteMemoriseeRef activite = saisie.activite();
				long id_historique_saisie = saisie.idHistoriqueSaisie();

				JSONObject saisie_json = new JSONObject();

				Long id_element = null, id_ensemble = null;

				// type 0 : élément, type 1 : ensemble
				if (saisie.type() == SaisieRef.TYPE_ELEMENT) {
					id_element = saisie.id_colonne_value();
					ElementRef element = new ElementRef(activite, id_element);
					// type d'élément 6 : image
					if (element.type() == ElementRef.TYPE_IMAGE) {
						long id_saisie_image = element.imageId();
						// The image ids are added only when that image saisie exists in the
						// activity's own database.
						if( SaisieImage.exists( activite.sqliteFile(), id_saisie_image ) )
						{
							long id_historique_saisie_image = new SaisieImage( activite, id_saisie_image ).idHistoriqueSaisieImage();
							saisie_json.put("id_saisie_image", id_saisie_image);
							saisie_json.put("id_historique_saisie_image", id_historique_saisie_image);
						}

					}
				} else if (saisie.type() == SaisieRef.TYPE_ENSEMBLE) {
					id_ensemble = saisie.id_colonne_value();
				}

				saisie_json.put("id_historique_saisie", id_historique_saisie);
				// JSONObject.put with a null value removes the key, so an ensemble saisie carries
				// no id_element and an element saisie no id_ensemble.
				saisie_json.put("id_element", id_element);
				saisie_json.put("id_ensemble", id_ensemble);

				ArrayList<SaisiePhoto> saisies_photos = SaisiePhoto.getSaisiesPhotosFromObservations( activite_memorisee, saisie.photos() );

				JSONArray liste_identifiant = new JSONArray(); // list of ids

				for (int k = 0; k < saisies_photos.size(); k++) {
					SaisiePhoto photo = saisies_photos.get(k);
					JSONObject photo_ref = new JSONObject();
					photo_ref.put("id_photo", photo.id());
					photo_ref.put("id_historique_saisie_photo", photo.idHistoriqueSaisiePhoto());
					liste_identifiant.put(photo_ref);
				}
				saisie_json.put("ids_historique_saisie_photo", liste_identifiant);

				array.put(saisie_json);
			}
		}

		return array;
	}
}
