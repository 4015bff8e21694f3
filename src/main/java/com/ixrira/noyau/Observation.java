/*
 * Holds one observation's text and photo ids for an activity, and parses them from two parallel
 * comma-separated strings where the texts and photo groups are paired by position. Each photo
 * group is an underscore-separated list of ids. photos() turns the ids into loaded SaisiePhoto
 * objects.
 */
package com.ixrira.noyau;

import java.io.Serializable;
import java.util.ArrayList;

public class Observation implements Serializable {
	private ActiviteMemoriseeRef activite_;
	private String texte_;
	private ArrayList<Long> id_photos_;
	
	public Observation(ActiviteMemoriseeRef activite, String texte, ArrayList<Long> idPhotos) {
		activite_ = activite;
		texte_ = texte;
		id_photos_ = idPhotos;
	}
	
	public ActiviteMemoriseeRef activite() { return activite_; }
	public void setTexte(String texte) { texte_ = texte; }
	public String texte() { return texte_; }
	public ArrayList<Long> idPhotos() { return id_photos_; }
	public void setIdPhotos(ArrayList<Long> idPhotos) { id_photos_ = idPhotos; }
	
	public ArrayList<SaisiePhoto> photos() {
		ArrayList<SaisiePhoto> result = new ArrayList<SaisiePhoto>();
		// Builds one SaisiePhoto per stored id, in list order, and loads each before returning;
		// id_photos_ must not be null.
		for (int i = 0; i < id_photos_.size(); ++i) {
			long idPhoto = id_photos_.get(i);
			SaisiePhoto photo = new SaisiePhoto(activite_, idPhoto);
			photo.loadPhoto();
			result.add(photo);
		}
		return result;
	}	
	
	public static Observations parseObservations(ActiviteMemoriseeRef activite, String observationsTexte, String photos) {
		Observations observations = new Observations();
		// The -1 limit keeps trailing empty texts, such as that of a last observation with photos
		// only. An empty string still yields one observation with empty text.
		String[] tableauTextes = observationsTexte.split(",", -1);
		// Without the -1 limit, trailing empty photo groups are dropped. For example, texts "a,b"
		// with photos "1_2," gives one photo group, so "b" gets an empty id list through the index
		// check below.
		String[] tableauPhotos = photos.split(",");
		for (int i = 0; i < tableauTextes.length; ++i) {
        	observations.add(parseObservation(activite, tableauTextes, tableauPhotos, i));
		}
		return observations;
	}
	
	public static Observation parseObservation(ActiviteMemoriseeRef activite, String observationsTexte, String photos, int index) {
		// Splits both whole strings on every call, so fetching one observation costs as much as
		// splitting them all.
		String[] tableauTextes = Chaine.fields(",", observationsTexte);
		String[] tableauPhotos = Chaine.fields(",", photos);
		return parseObservation(activite, tableauTextes, tableauPhotos, index);
	}
	
	public static Observation parseObservation(ActiviteMemoriseeRef activite, String[] observations, String[] photos, int index) {

		// index must be within observations, or the array access throws
		// ArrayIndexOutOfBoundsException.
		String texte = observations[index];
		ArrayList<Long> idPhotos;
		// A missing photo group at this position means the observation has no photos.
		if (index < photos.length)	idPhotos = Nombre.toLongArrayList(Chaine.fields("_", photos[index]));
		else						idPhotos = new ArrayList<Long>();
		
		return new Observation(activite, texte, idPhotos);
	}	
}
