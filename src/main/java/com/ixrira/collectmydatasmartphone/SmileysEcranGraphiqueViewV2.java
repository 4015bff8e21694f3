/*
 * Handles icon types of 1000 or more and the checkbox types, building both asset lists from the
 * icon type. Even types lay states out as a vertical list and odd types as a horizontal row.
 * Separate checkbox views are never placed. Instead, for types from 2004 on, each state image
 * itself shows the on or off checkbox bitmap. For a multiple-state element, clicks toggle each
 * state on its own, and the selection is stored as a comma-joined value and restored from it.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.Pixel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

//=================================================================================================
//=================================================================================================
public class SmileysEcranGraphiqueViewV2 extends SmileysEcranGraphiqueView {

    //----------------------------------------------------------------------------------------------
    protected int type_;

    //----------------------------------------------------------------------------------------------
    public SmileysEcranGraphiqueViewV2(Context context,int type,String texte, ArrayList<String> etats, OrganisationActivite organisationActivite) {
        // Asset lists are built before super runs, and type_ is still 0 during the super
        // constructor's init.
        super(context,texte,imageAssets(type,etats.size()),etats,checkboxesOnOffAssets(type),organisationActivite);
        type_=type;
        // Layout needs type_, so it only runs here after type_ is set.
        setLayout();
    }

    //----------------------------------------------------------------------------------------------
    protected void setLayout() {
        removeAllViews();
        titreView_.setLineSpacing(Configuration.TEXT_SPACING_ADD, Configuration.TEXT_SPACING_MULT);
        int margin=gridSpacing();
        // Below 1000 no view is added, not even the title.
        if (type_>=1000) {
            // type pair : liste verticale, type impair : liste horizontale
            if ((type_%2)==0) {
                setColumnCount(2);
                setRowCount((imageViewSmileys_.size()+1));
                Spec rowSpec = spec(0, 1);
                Spec columnSpec = spec(0, 2);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                addView(titreView_, layoutParams);
                //---
                for (int i = 0; i < imageViewSmileys_.size(); i++) {
                    rowSpec = spec(i + 1, 1);
                    //---
                    ImageView imageViewSmiley = imageViewSmileys_.get(i);
                    // Weight 1.0 on both columns makes them share the extra width.
                    columnSpec = spec(0, 1.0f);
                    layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    layoutParams.setGravity(Gravity.CENTER);
                    addView(imageViewSmiley, layoutParams);
                    //---
                    TextView textViewEtat = etatsTextView_.get(i);
                    columnSpec = spec(1,1.0f);
                    layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    layoutParams.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    addView(textViewEtat, layoutParams);
                }
            } else {
                // Odd type: two rows and twice as many columns as states. For example, 3 states
                // give 6 columns, and state 2 has its image in column 4 and its label in column 5.
                // The title spans all columns of row 0.
                setRowCount((2));
                int nombreColonnes=(imageViewSmileys_.size()*2);
                setColumnCount(nombreColonnes);
                Spec rowSpec = spec(0, 1);
                Spec columnSpec = spec(0, nombreColonnes);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                addView(titreView_, layoutParams);
                //---
                for (int i = 0; i < imageViewSmileys_.size(); i++) {
                    int colonne=(i*2);
                    //---
                    ImageView imageViewSmiley = imageViewSmileys_.get(i);
                    rowSpec = spec(1, 1);
                    columnSpec = spec(colonne,1.0f);
                    layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    layoutParams.setGravity(Gravity.CENTER);
                    addView(imageViewSmiley, layoutParams);
                    //---
                    TextView textViewEtat = etatsTextView_.get(i);
                    rowSpec = spec(1, 1);
                    columnSpec = spec((colonne+1),1.0f);
                    layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    layoutParams.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    addView(textViewEtat, layoutParams);
                }
            }
        }
        // A title with a line break after its first character is centred; a leading break alone
        // does not count.
        if (titreView_.getText().toString().indexOf('\n')>0) {
            titreView_.setGravity(Gravity.CENTER);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void updateCheckBoxes() {
        // Only types from 2004 on replace the state images with checkbox bitmaps at each update;
        // below that the images keep their own scaled assets.
        if (type_>=2004) {
            for (int i = 0; i < imageViewSmileys_.size(); i++) {
                updateCheckBox(i);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void updateCheckBox(int index) {
        // Draws into the state image views, not imageViewCheckBoxes_, and scales by the icon
        // factor instead of the font ratio. setChecked reaches this for any type whose on/off pair
        // loaded.
        if ((bitmapsCheckBoxesOnOff_.size()>=2)&&(imageViewSmileys_.size()>index)) {
            float scaleFactor=iconeEcran_.scaleFactor_*scale_;
            Bitmap bitmap=null;
            if (isChecked_.get(index)) { bitmap=bitmapsCheckBoxesOnOff_.get(0); } else { bitmap=bitmapsCheckBoxesOnOff_.get(1); }
            Bitmap scaledBitmap= Pixel.scale(bitmap,scaleFactor);
            imageViewSmileys_.get(index).setImageBitmap(scaledBitmap);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void setOpacityTitre(boolean coche) {
        // The reverse of the base rule: the title is fully opaque while nothing is selected and
        // dimmed once a state is, unless the activity is permanent by its properties.
        if (saisieRef_.activite().isPermanenteParProprietes()) {
            titreView_.setAlpha(1f);
        } else {
            if (coche) { titreView_.setAlpha(Configuration.OPACITY_50_PERCENT); } else { titreView_.setAlpha(1f); }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected ArrayList<String> selectedEtatMutiple() {
        // Values come out in the state list's order, not click order.
        ArrayList<String> selection=new ArrayList<String>();
        for (int i=0;i<isChecked_.size();i++) {
            if ((i<etats_.size())&&(isChecked_.get(i))) {
                selection.add(etats_.get(i));
            }
        }
        return selection;
    }

    //----------------------------------------------------------------------------------------------
    protected void setEtatMultiple(ArrayList<String> etats) {
        // Adds to the current checks without clearing them; values matching no state are skipped.
        for (int i=0;i<etats.size();i++) {
            String etat=etats.get(i);
            int j=etats_.indexOf(etat);
            if (j>=0) {
                setChecked(j,true);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void setEtatMultiple(String etatMultiple) {
        // For example, with states a, b, c the value "a,c" leaves indexes 0 and 2 checked.
        uncheckAll();
        setEtatMultiple(Chaine.fieldsArray(",", etatMultiple));
    }

    //----------------------------------------------------------------------------------------------
    protected void initEtat() {
        // A multiple-state element parses the comma list; a simple one uses the base exact match.
        if(saisieRef_.yaValeur()) {
            String etats=saisieRef_.valeur();
            if (isEtatMultiple()) {
                setEtatMultiple(etats);
            } else {
                super.setEtat(etats);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected View.OnClickListener clickListener(int index) {
        // Decided per index during init, before the subclass constructor body runs.
        if (isEtatMultiple()) {
            return new OnEtatMultipleItemClickListener(index);
        }
        else {
            return super.clickListener(index);
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    protected class OnEtatMultipleItemClickListener implements View.OnClickListener {

        protected int index_;

        //------------------------------------------------------------------------------------------
        public OnEtatMultipleItemClickListener(int index) {
            index_=index;
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view) {
            if (isChecked_.get(index_)) {
                setChecked(index_,false);
            } else {
                setChecked(index_,true);
            }
            String etatMultiple=Chaine.fuse(",",selectedEtatMutiple());
            // An empty join means nothing is selected, so the entry is reloaded and deleted
            // instead of saving an empty value.
            if (etatMultiple.equals("")) {
                loadSaisie();
                saisieRef_.delete();
            } else {
                saisieRef_.setValeur(etatMultiple);
                saisieRef_.saveWithTokenAndTime();
            }
            update();
            EventBus.getDefault().post(new Evenement.RafraichirAvancement());
        }
    }

}
//=================================================================================================
//=================================================================================================
