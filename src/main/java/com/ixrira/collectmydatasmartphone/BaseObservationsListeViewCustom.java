/*
 * Shows a SaisieRef's observations as a list backed by an ObservationsAdapter built in the
 * constructor, while subclasses decide how showObservation displays one row. Photo additions and
 * photo id lookups by row position are passed straight to the adapter.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.content.Context;

import com.ixrira.noyau.SaisiePhoto;
import com.ixrira.noyau.SaisieRef;

import java.util.ArrayList;

public abstract class BaseObservationsListeViewCustom extends ListViewCustom  {

  protected SaisieRef saisie_;
  private ObservationsAdapter observationsAdapter_;
  private Fragment fragment_;

  public abstract void showObservation(final int position);

  /**
   * Hands the fragment to the adapter as well, then refreshes the list.
   */
  public void registerFragment(Fragment fragment) {
    fragment_ = fragment;
    observationsAdapter_.registerFragment(fragment);
    this.update();
  }

  public BaseObservationsListeViewCustom(Context context, SaisieRef saisie) {
    super(context);
    saisie_ = saisie;
    observationsAdapter_ = new ObservationsAdapter(context, saisie_);
    setAdapter(observationsAdapter_);

    setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(int position) {
      }
    });
  }

  public void addSaisiePhoto(int position, SaisiePhoto saisiePhoto) {
    observationsAdapter_.addPhotoSaisie(position, saisiePhoto);
  }

  public ArrayList<Long> idsPhoto(int position) {
    return observationsAdapter_.idsPhoto(position);
  }
}
