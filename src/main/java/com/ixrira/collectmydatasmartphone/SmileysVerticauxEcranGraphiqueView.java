package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.noyau.OrganisationActivite;

import java.util.ArrayList;

/**
 * Vertical layout: a title row spanning the three columns, then one row per smiley holding its
 * image, its checkbox image and its state text.
 */
public class SmileysVerticauxEcranGraphiqueView
                        extends SmileysEcranGraphiqueView
{

    public SmileysVerticauxEcranGraphiqueView( Context context, String texte, ArrayList<String> imagesAssets, ArrayList<String> etats, ArrayList<String> imagesBoxesOnOff,
                                               OrganisationActivite organisationActivite)
    {
        super( context, texte, imagesAssets, etats, imagesBoxesOnOff, organisationActivite);
        // setLayout reads the view lists, so the super constructor must already have filled them
        // by the time this runs.
        setLayout();
    }

    @Override
    protected void setLayout()
    {
        // Clearing first lets setLayout run again without adding every child a second time.
        removeAllViews();
        setColumnCount( 3);
        // One row per smiley plus the title row, e.g. 3 smileys give 4 rows.
        setRowCount( imageViewSmileys_.size() + 1);

        // Le layout est simple. La ligne supérieure est vouée au titre de la saisie,
        // occupe 3 colonnes et s'étend sur 1 ligne.
        // 1 cellule par colonne est affectée respectivement aux images des smiley,
        // des checkbox et des textes issus des données
        GridLayout.Spec rowSpec     = spec( 0, 1);
        GridLayout.Spec colSpec     = spec( 0, 3);

        GridLayout.LayoutParams params  = new GridLayout.LayoutParams( rowSpec, colSpec);

        // Le titre est justifié à gauche et centré verticalement dans sa cellule
        params.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView( titreView_, params);
        // imageViewCheckBoxes_ and etatsTextView_ must hold at least as many entries as
        // imageViewSmileys_, or get(i) throws.
        for ( int i=0; i<imageViewSmileys_.size(); i++)
        {
            ImageView imgSmiley = imageViewSmileys_.get(i);
            // Row i+1 because row 0 holds the title.
            rowSpec = spec( i+1, 1);
            // A weight of 1.0F on each of the three columns shares the extra width equally between
            // them.
            colSpec = spec( 0, 1.0F);
            params  = new GridLayout.LayoutParams( rowSpec, colSpec);
            params.setGravity( Gravity.CENTER);
            addView( imgSmiley, params);

            ImageView imgCheckBox = imageViewCheckBoxes_.get( i);
            rowSpec = spec( i+1, 1);
            colSpec = spec( 1, 1.0F);
            params  = new GridLayout.LayoutParams( rowSpec, colSpec);
            params.setGravity( Gravity.CENTER);
            addView( imgCheckBox, params);

            // Le texte d'état est justifié à gauche et centré verticalement
            TextView tvEtat = etatsTextView_.get( i);
            rowSpec = spec( i+1, 1);
            colSpec = spec( 2, 1.0F);
            params  = new GridLayout.LayoutParams( rowSpec, colSpec);
            params.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL);
            addView( tvEtat, params);
        }




    }



}
