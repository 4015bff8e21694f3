/*
 * Keeps an activity's observations as a list and turns it back into the two strings that
 * Observation.parseObservations reads: texts joined by commas, and each observation's ids joined
 * by underscores with the groups joined by commas. Each change method ends with save, which writes
 * both strings to the SaisieRef and saves it.
 */
package com.ixrira.noyau;

import java.util.ArrayList;

public class Observations extends ArrayList<Observation> {
	public String observationsTexte() {
		ArrayList<String> textes = new ArrayList<String>();
		for (int i = 0; i < size(); ++i)	textes.add(get(i).texte());
		return Chaine.fuse(",", textes);
	}
	
	public String photos() {
		ArrayList<String> photos = new ArrayList<String>();
		for (int i = 0; i < size(); ++i) {
			Observation observation = get(i);
			photos.add(Chaine.fuse("_", Chaine.toStringArrayList(observation.idPhotos())));
		}
		return Chaine.fuse(",", photos);
	}
	
	protected void deletePhotos(int index) {
		Observation observation = get(index);
		ArrayList<Long> idPhotos = observation.idPhotos();
		for (int i = 0; i < idPhotos.size(); ++i) {
			long idPhoto = idPhotos.get(i);
			SaisiePhoto photo = new SaisiePhoto(observation.activite(), idPhoto);
			photo.delete();
		}
	}
	
	public void deletePhoto(SaisieRef saisie, long idPhoto) {
		for (int i = 0; i < size(); ++i) {
			ArrayList<Long> idPhotos = get(i).idPhotos();
			for (int j = 0; j < idPhotos.size(); ++j) {
				long photoEnCours = idPhotos.get(j);
				if (photoEnCours == idPhoto) {
					// Removes by value, not by position; returning at once means only the first
					// match changes and save runs once. Only the id leaves the list: no
					// SaisiePhoto.delete call is made here.
					idPhotos.remove(Long.valueOf(photoEnCours));
					save(saisie);
					return;
				}
			}
		}
	}
	
	public void deleteObservation(SaisieRef saisie, int index) {
		// Photos go first because deletePhotos reads the entry at index, which remove drops.
		deletePhotos(index);
		remove(index);
		save(saisie);
	}
	
	public void save(SaisieRef saisie) {
		saisie.setObservations(observationsTexte());
		saisie.setPhotos(photos());
		saisie.saveWithTokenAndTime(false);
	}
}
