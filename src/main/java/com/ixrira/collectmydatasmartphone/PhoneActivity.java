/*
 * Phone variant of the main activity. It supplies a PhoneActionBar, keeps the arborescence image
 * view visible, creates the navigation tree fragment with false as its flag, and reports that it
 * is not a tablet.
 */
package com.ixrira.collectmydatasmartphone;

import android.view.View;

import com.ixrira.noyau.EnsembleRef;

public class PhoneActivity extends TabletteActivityBase {

	@Override
	protected TabletteActionBarBase newActionBar() {
		return new PhoneActionBar(this);
	}

	@Override
	protected void setArborescenceImageViewVisibility(int visibility) {
		afficherArborescenceImageView_.setVisibility(View.VISIBLE);
	}

	@Override
	protected TabletteNavigationArborescenceFragment newArborescenceFragment(EnsembleRef ensembleRef) {
		return TabletteNavigationArborescenceFragment.newInstance(ensembleRef, false);
	}

	@Override
	public boolean isTablette() {
		return false;
	}
}
