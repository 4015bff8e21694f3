/*
 * Edits one photo observation passed as a SaisiePhoto in the "saisiePhotoIntent" extra, hosting it
 * in an ObservationPhotoEditorFragment. Validate, delete and back each close the activity once the
 * fragment has done its part. This is true both from the hidden bottom bar and from the fragment's
 * own up-arrow and trash buttons.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.SaisiePhoto;

/**
 * Activité d'édition d'une observation Photo
 * Layout : R.layout.activity_observation_photo_editeur
 */
public class ObservationPhotoEditorActivity extends AppCompatActivity
{
	/** Fragment d'édition de l'obervation */
	private ObservationPhotoEditorFragment observationPhotoEditorFragment_;

	/**
	 * Every handled item ends in finish(); an unknown id returns false so that the item is not
	 * selected.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener
		onNavigationItemSelectedListener_
		= new BottomNavigationView.OnNavigationItemSelectedListener()
	{
		@Override
		public boolean onNavigationItemSelected(MenuItem item)
		{
			final int id = item.getItemId();

			if (id == R.id.observation_saisie_valider)
			{
				observationPhotoEditorFragment_.valider();
				// valider() runs before finish() so the fragment applies the edit while it is
				// still attached.
				finish();
				return true;
			}

			if (id == R.id.observation_supprimer)
			{
				observationPhotoEditorFragment_.supprimer();
				finish();

				return true;
			}

			// Going back only closes the screen, with no call to the fragment.
			if (id == R.id.observation_saisie_precedent)
			{
				finish();
				return true;
			}

			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_observation_photo_editeur);

		final BottomNavigationView navigation =
			(BottomNavigationView) findViewById(R.id.observationPhotoEditeurNavigation);

		navigation.setVisibility(View.GONE);

		navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener_);

		final Intent intent = getIntent();
		SaisiePhoto saisiePhoto = null;

		if (intent != null)
		{
			saisiePhoto = (SaisiePhoto) intent.getSerializableExtra("saisiePhotoIntent");
			// TODO changer car pour photo, donner le nom de la photo
			setTitle(saisiePhoto.activite().nom());
		}

		final FragmentManager fragmentManager = getFragmentManager();
		observationPhotoEditorFragment_ = (ObservationPhotoEditorFragment)
			fragmentManager.findFragmentById(R.id.observationPhotoEditeurFragmentLayout);

		// A fragment restored after recreation is reused; only the first launch builds one from
		// saisiePhoto.
		if (observationPhotoEditorFragment_ == null)
		{
			observationPhotoEditorFragment_ = ObservationPhotoEditorFragment.newInstance(saisiePhoto);

			fragmentManager.beginTransaction()
				.replace(R.id.observationPhotoEditeurFragmentLayout, observationPhotoEditorFragment_)
				.commit();
		}

		// The listeners are set on every creation, including for a reused fragment, so its buttons
		// always drive this activity's instance.
		observationPhotoEditorFragment_.setOnClickFlecheMonter(new ObservationPhotoEditorFragment.BoutonEcouteur()
		{
			@Override
			public void clic()
			{
				observationPhotoEditorFragment_.valider();
				finish();
			}
		});

		observationPhotoEditorFragment_.setOnClickCorbeille(new ObservationPhotoEditorFragment.BoutonEcouteur()
		{
			@Override
			public void clic()
			{
				observationPhotoEditorFragment_.supprimer();
				finish();
			}
		});
	}
}
