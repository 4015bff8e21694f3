/*
 * Lays out a horizontal smiley view on three grid rows: the title spans every column on row 0,
 * each state's image and label alternate across row 1, and each image's checkbox sits below it on
 * row 2. The constructor places the views once after the base view is built, and update() calls
 * setLayout again.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.noyau.OrganisationActivite;

import java.util.ArrayList;

//=================================================================================================
//=================================================================================================
public class SmileysHorizontauxEcranGraphiqueView extends SmileysEcranGraphiqueView {

    //----------------------------------------------------------------------------------------------
    public SmileysHorizontauxEcranGraphiqueView(Context context,String texte, ArrayList<String> imagesAssets, ArrayList<String> etats, ArrayList<String> imagesBoxesOnOff, OrganisationActivite organisationActivite) {
        super(context,texte,imagesAssets,etats,imagesBoxesOnOff,organisationActivite);
        setLayout();
    }

    //----------------------------------------------------------------------------------------------
    protected void setLayout() {
        // Clears earlier placements because update() runs this on every refresh.
        removeAllViews();

        setRowCount((3));
        // Two columns per state. For example, 3 states give 6 columns, with state i's image at
        // column 2i, its label at 2i+1, and its checkbox below the image. On row 2 the label
        // columns stay empty.
        int nombreColonnes=(imageViewSmileys_.size()*2);
        setColumnCount(nombreColonnes);
        //---
        Spec rowSpec = spec(0, 1);
        Spec columnSpec = spec(0, nombreColonnes);
        // No margins are set here, so views sit flush against each other.
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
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
            layoutParams.setGravity(Gravity.CENTER);
            addView(imageViewSmiley, layoutParams);
            //---
            ImageView imageViewCheckbox = imageViewCheckBoxes_.get(i);
            rowSpec = spec(2, 1);
            columnSpec = spec(colonne,1.0f);
            layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
            layoutParams.setGravity(Gravity.CENTER);
            addView(imageViewCheckbox, layoutParams);
            //---
            TextView textViewEtat = etatsTextView_.get(i);
            rowSpec = spec(1, 1);
            columnSpec = spec((colonne+1),1.0f);
            layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
            layoutParams.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(textViewEtat, layoutParams);
        }
    }

}

//=================================================================================================
//=================================================================================================
