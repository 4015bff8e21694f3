/*
 * Feeds a list view with one row per observation of an entry, each showing the text and a photo
 * previewer. The constructor parses the entry's observation and photo strings once into
 * observationsList_. It also builds photosData_, a parallel list of each observation's photos, so
 * index i in both lists refers to the same observation. addPhotoSaisie and idsPhoto work on that
 * parallel list, and registerFragment hands a fragment to the previewers of rows created
 * afterwards. Context and inflater are transient and are not part of the serialized state.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Observation;
import com.ixrira.noyau.Observations;
import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

import java.io.Serializable;
import java.util.ArrayList;

public class ObservationsAdapter extends BaseAdapter implements Serializable {
    private SaisieRef saisie_;
    /**
     * One photo list per observation, in the same order as observationsList_.
     */
    private ArrayList<ArrayList<SaisiePhoto>> photosData_;
    private Observations observationsList_;
    private transient Context context_;

    private transient LayoutInflater inflater_;
    /**
     * Passed to each previewer when its row is first inflated.
     */
    private Fragment fragment_;

    public void registerFragment(final Fragment fragment) {
        fragment_ = fragment;
        // Rows inflated after this call get the fragment. Recycled rows keep the one they were
        // given.
        notifyDataSetChanged();
    }

    // constructeur
    public ObservationsAdapter(Context context, final SaisieRef saisieRef) {
        super();
        Log.i("Obs", "ObservationAdapter()");
        context_ = context;
        inflater_ = (LayoutInflater) context_.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        saisie_ = saisieRef;
        final String observations_texte = saisie_.observation();
        final String photos_texte = saisie_.photos();
        observationsList_ = Observation.parseObservations(saisie_.activite(),
                observations_texte, photos_texte);
        photosData_ = new ArrayList<ArrayList<SaisiePhoto>>();
        // Fills photosData_ so that entry i holds the photos of observation i.
        for (int i = 0; i < observationsList_.size(); ++i)
            photosData_.add(observationsList_.get(i).photos());
    }

    public void addPhotoSaisie(int index, final SaisiePhoto data) {
        // An out-of-range index is ignored, and no refresh is triggered.
        if (index < photosData_.size() && index >= 0) {
            photosData_.get(index).add(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the ids in photo order. A bad index gives an empty list, never null.
     */
    public ArrayList<Long> idsPhoto(int index) {
        ArrayList<Long> listeId = new ArrayList<>();
        if (index < photosData_.size() && index >= 0) {
            ArrayList<SaisiePhoto> photos = photosData_.get(index);
            for (int i = 0; i < photos.size(); ++i)
                listeId.add(photos.get(i).id());
        }
        return listeId;
    }

    @Override
    public int getCount() {

        return observationsList_.size();
    }

    @Override
    public Observation getItem(int position) {
        return observationsList_.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift when observations are added or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Remplissage vue rangee
        final ViewHolder viewHolder;
        View rowView;
        // A recycled convertView is bound again to the observation at this position.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = inflater_.inflate(R.layout.observation_row_item, null);

            viewHolder.textView_ = (TextView) rowView.findViewById(R.id.observationItemTextView);
            viewHolder.photosPreviewer_ = (PhotosPreviewerLayout) rowView.findViewById(R.id.observationsPhotosLayout);
            // Each row inflates the same layout, so a generated id keeps the previewers from
            // sharing one id.
            viewHolder.photosPreviewer_.setId(View.generateViewId());
            viewHolder.photosPreviewer_.registerFragment(fragment_);

            Log.i("Obs", position + " : debut load observation");
            Observation observation = observationsList_.get(position);

            viewHolder.textView_.setText(observation.texte());
            // New rows hide the text. The recycled branch only sets the text, so it stays hidden
            // there too.
            viewHolder.textView_.setVisibility(View.GONE);
            viewHolder.photosPreviewer_.setPhotosData(photosData_.get(position));

            rowView.setTag(viewHolder);
            Log.i("Obs", position + " : fin load observation");
        } else {
            // A recycled row reuses its holder and is bound to this position's text and photos.
            viewHolder = (ViewHolder) convertView.getTag();
            rowView = convertView;
            Log.i("Obs", position + " : View not null");
            viewHolder.textView_.setText(observationsList_.get(position).texte());
            viewHolder.photosPreviewer_.setPhotosData(photosData_.get(position));
        }
        return rowView;
    }

    public static class ViewHolder {
        public TextView textView_;
        public PhotosPreviewerLayout photosPreviewer_;
    }
}
