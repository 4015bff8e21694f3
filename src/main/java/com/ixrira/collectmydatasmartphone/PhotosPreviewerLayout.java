/*
 * A wrapping flex layout that shows a take-photo button followed by one thumbnail for each photo
 * in photosData_. Every change to the list (set, add, replace, delete, restore) goes through
 * reload, which cancels any pending thumbnail task, clears all children and calls load. load adds
 * the button first, then starts an AddPhotosAsyncTask that decodes the photos in the background
 * and appends their thumbnails. A click on the button posts PrendrePhoto and a long press posts
 * ChoisirPhoto, both carrying the fragment given to registerFragment, and the photo list is saved
 * and restored with the view's instance state.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisiePhoto;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PhotosPreviewerLayout extends FlexboxLayout {

	// attributs
	private ArrayList<SaisiePhoto> photosData_;
	/**
	 * Thumbnail height in pixels, read from the bouton_prendre_photo dimension; the cast drops any
	 * fraction.
	 */
	private int hauteurPhotoPx_;
	private int largeurPhoto_ = 100;
	private ImageView prendrePhotoImageView_;
	/**
	 * Fragment carried by the button events; it is null until registerFragment is called.
	 */
	private Fragment fragment_;
	/**
	 * The most recently started task, kept so that reload can cancel it.
	 */
	private AddPhotosAsyncTask addPhotosAsyncTask_;

	public PhotosPreviewerLayout(Context context) {
		super(context);
		init();
	}

	public PhotosPreviewerLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public ImageView prendrePhotoImageView() {
		return prendrePhotoImageView_;
	}
	
	public void registerFragment(Fragment fragment) {
		fragment_ = fragment;
	}
    
    protected void init() {
    	// sans cette ligne, la méthode onSaveInstanceState() n'est jamais appellée
    	setSaveEnabled(true);
        // Starts empty so that add, index and load work before setPhotosData is called.
        photosData_ = new ArrayList<SaisiePhoto>();
    	setFlexWrap(FlexWrap.WRAP);
    	hauteurPhotoPx_ = (int) getResources().getDimension(R.dimen.bouton_prendre_photo);
    }

    /**
     * 
     * @param largeur
     * 		la taille maximum d'une photo en largeur
     */
    public void setLargeurPhoto(int largeur) {
    	largeurPhoto_ = largeur;
    }
    
    /**
     * The list is kept as given, so changes the caller makes to it later appear only at the next
     * reload.
     */
    public void setPhotosData(ArrayList<SaisiePhoto> photosData) {
    	photosData_ = photosData;
    	reload();
    }
    
    public void addPhoto(SaisiePhoto photo) {
    	photosData_.add(photo);
    	reload();
    }
    
    public void setPhoto(int i, SaisiePhoto photo) {
    	photosData_.set(i, photo);
    	reload();
    }
    
    /**
     * Matches by id rather than by object, so a new SaisiePhoto for the same stored photo is
     * found. Returns -1 when nothing matches; if ids repeat, the first match wins.
     */
    public int index(SaisiePhoto photo) {
    	for(int i=0; i<photosData_.size(); i++ )
    		if( photosData_.get(i).id() == photo.id() )
    			return i;
    	return -1;
    }
    
    /**
     * Does nothing when the photo's id is not in the list.
     */
    public void updatePhoto(SaisiePhoto photo) {
    	int i = index(photo);
    	if(i >= 0)
    		setPhoto(i, photo);
    }
    
    public void supprimerPhoto(int iPhotoData) {
    	// The int argument selects List.remove(int), which removes by position; an index out of
    	// range throws.
    	photosData_.remove(iPhotoData);
    	reload();
    }
    
    public void supprimerPhoto(SaisiePhoto photo) {
    	int iPhotoData = index(photo);
    	if(iPhotoData >= 0)
    		supprimerPhoto(iPhotoData);
    }
    
    /**
     * Decodes the photo bytes off the UI thread, then builds the thumbnail views on the UI thread.
     * Both phases work on a copy of photosData_ taken when the task is created, so bitmaps match
     * their photos whatever the list becomes meanwhile.
     */
    protected class AddPhotosAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<Bitmap> photosBitmaps_ = new ArrayList<Bitmap>();
		/**
		 * The copy is taken when the task object is created, which happens in load just before
		 * execute.
		 */
		private ArrayList<SaisiePhoto> photos_ = new ArrayList<SaisiePhoto>(photosData_);

		
		@Override
		protected Void doInBackground(Void... params) {
			for(int i=0; i<photos_.size(); i++) {
				byte[] photo = photos_.get(i).data();
				// decodeByteArray returns null for bytes it cannot decode. The null is still
				// added, so bitmaps and photos_ stay aligned by index.
				Bitmap photoBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
				photosBitmaps_.add(photoBitmap);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Context context = getContext();
			// Runs on the UI thread and appends thumbnails after the button, in list order: with
			// three photos, children 1 to 3 are the thumbnails of photos 0 to 2.
			for(int i=0; i<photosBitmaps_.size(); i++) {
				// The height is fixed and adjustViewBounds is on, so the width follows the
				// bitmap's aspect ratio.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, hauteurPhotoPx_);
				ImageView photoImageView = new ImageView(context);
				SaisiePhoto saisiePhoto = photos_.get(i);
				photoImageView.setOnClickListener(new OnObservationPhotoClickListener(getContext(), saisiePhoto));
		        photoImageView.setImageBitmap(photosBitmaps_.get(i));
		        photoImageView.setAdjustViewBounds(true);
		        photoImageView.setLayoutParams(layoutParams);
		        // The margins are set on the params object already given to the view, so they take
		        // effect at the next layout.
		        if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
		            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
		            margins.topMargin = Pixel.dpToPixel(context, 10);
		            margins.leftMargin = Pixel.dpToPixel(context, 10);
		        }
		        addView(photoImageView);	
			}
		}
	}

    private void load() {
    	Context context = getContext();
        prendrePhotoImageView_ = new ImageView(context);
        prendrePhotoImageView_.setImageResource(R.drawable.prendre_photo);
        prendrePhotoImageView_.setAdjustViewBounds(true);
	    // The button is added before its params are read, because addView gives it default params;
	    // those params are then changed in place.
	    addView(prendrePhotoImageView_);
	    prendrePhotoImageView_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new Evenement.PrendrePhoto(fragment_));
		    }
		});
	    prendrePhotoImageView_.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d("Photos", "Choix Gallerie/Photos");
				// Returning true consumes the long press, so no click follows it.
				EventBus.getDefault().post(new Evenement.ChoisirPhoto(fragment_));
				return true;
			}
		});
		ViewGroup.LayoutParams layoutParams = prendrePhotoImageView_.getLayoutParams();
		layoutParams.width = LayoutParams.WRAP_CONTENT;
        // The button height comes from bouton_operation, while the thumbnails use
        // bouton_prendre_photo.
        layoutParams.height = (int) getResources().getDimension(R.dimen.bouton_operation);
        if(layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            margins.topMargin = Pixel.dpToPixel(context, 10);
            margins.leftMargin = Pixel.dpToPixel(context, 10);
            prendrePhotoImageView_.setLayoutParams(layoutParams);
        }
		
        // ajout des images associées aux photos
        if( photosData_.size() != 0 ) {
	        // With an empty list no task starts and only the button is shown.
	        addPhotosAsyncTask_ = new AddPhotosAsyncTask();
	        addPhotosAsyncTask_.execute();
	        Log.i("PPreviewer", "fin load");
        }
    }
    
    /**
     * Clears every view, so the button and all thumbnails are rebuilt. A task still pending adds
     * nothing.
     */
    public void reload() {
        Log.i("PPreviewer", "id="+getId());
    	if (addPhotosAsyncTask_ != null) addPhotosAsyncTask_.cancel(false);
    	removeAllViews();
    	load();
    }
    
    /**
     * Parcelable state holding the photo list. The list is written with writeSerializable, so the
     * list and every SaisiePhoto in it must be serializable.
     */
    protected static class SavedState
		extends BaseSavedState {
    	
    	ArrayList<SaisiePhoto> state;
    	
	    SavedState(Parcelable superState) {
	        super(superState);
	    }
	    
	    private SavedState(Parcel in) {
	       super(in);
	       // The cast is unchecked: whatever list was written is read back as a list of
	       // SaisiePhoto.
	       state = (ArrayList<SaisiePhoto>) in.readSerializable();
	   }

	    /**
	     * The framework uses CREATOR to rebuild the state from a Parcel.
	     */
	    public static final Creator<SavedState> CREATOR
	    		= new Creator<SavedState>()
	    {
	        @Override
	        public SavedState createFromParcel(Parcel in)
	        {
	            return new SavedState(in);
	        }

	        @Override
	        public SavedState[] newArray(int size)
	        {
	            return new SavedState[size];
	        }
	    };

	    @Override
	    public void writeToParcel(Parcel out, int flags)
	    {
	        super.writeToParcel(out, flags);
	        out.writeSerializable(state);
	    }
	}

	/**
	 * The framework saves and restores this state only for a view that has an id, and matches the
	 * state to the view by that id.
	 */
	@Override
    public Parcelable onSaveInstanceState() {
    	Parcelable superState = super.onSaveInstanceState();
    	SavedState savedState = new SavedState(superState);
    	// The live list is stored, not a copy, and it is serialized only when the parcel is
    	// written.
    	savedState.state = photosData_;
        return savedState;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Log.i("PPreviewer", "onRestoreInstanceState()");
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
  	    // The restored list replaces the current one, and reload rebuilds the button and the
  	    // thumbnails from it.
  	    photosData_ = savedState.state;
 	   reload();
    }
}
