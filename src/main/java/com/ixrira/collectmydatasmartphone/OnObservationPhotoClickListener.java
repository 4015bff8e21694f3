/*
 * Click handler for a photo thumbnail. Each click posts a ShowObservationPhotoEditor event
 * carrying the clicked SaisiePhoto on the default EventBus, and subscribers handle the event.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.view.View;

import com.ixrira.noyau.SaisiePhoto;

import org.greenrobot.eventbus.EventBus;

public class OnObservationPhotoClickListener implements View.OnClickListener {

	private Context context_;
	private SaisiePhoto saisiePhoto_;
	
	public OnObservationPhotoClickListener(Context context, SaisiePhoto saisiePhoto) {
		context_ = context;
		saisiePhoto_ = saisiePhoto;
	}

	@Override
	public void onClick(View v) {
		EventBus.getDefault().post(new TabletteEvenement.ShowObservationPhotoEditor(saisiePhoto_));
	}
}
