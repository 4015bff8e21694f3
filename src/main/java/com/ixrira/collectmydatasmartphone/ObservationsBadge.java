/*
 * Adds a count badge to one item of a Material bottom navigation bar and sets its text from the
 * number of observations stored for a record. The constructor must run first, because it inflates
 * the badge and attaches it to the item. setNbObservations then loads a SaisieRef for the given id
 * and type and writes the count, or an empty string when there is nothing to show.
 */
package com.ixrira.collectmydatasmartphone;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.SaisieRef;

public class ObservationsBadge {

	protected View badge_;
	protected int index_;

	public ObservationsBadge(BottomNavigationView bottomNavigationView, int iMenuItem) {
		index_ = iMenuItem;
		// The menu view is reached as child 0 of the navigation view, and the item view at index
		// iMenuItem inside it, so the index must follow the order of the menu items.
		BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
		BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(index_);
		// Inflating against the menu view gives the badge layout params without attaching it,
		// because attachToRoot is false; the badge is then added to the item view itself.
		badge_ = LayoutInflater.from(bottomNavigationView.getContext()).inflate(R.layout.notification_badge, bottomNavigationMenuView, false);
		itemView.addView(badge_);
	}

	protected void setText(String text) {
		TextView textView = badge_.findViewById(R.id.observations_badge);
		textView.setText(text);
	}

	public void setNbObservations(ActiviteMemoriseeRef activite, long id, int type) {
		SaisieRef saisieRef = new SaisieRef(activite);
		int nbObservations = 0;
		if( saisieRef.load(id, type) )
			nbObservations = saisieRef.nbObservations();
		// A failed load leaves the count at 0, so a missing record and an empty record both clear
		// the badge; a record with 3 observations shows "3".
		if( nbObservations <= 0 )
			setText("");
		else
			setText(""+nbObservations);
	}
}
