/*
 * Draws an abstract grid view that shows a title, one image per state, a label per state and
 * optional checkbox images, and lets the user pick a state. The views for each state share an
 * index with the isChecked_ flag list. The constructor runs init, which builds every view, loads
 * the saved entry and restores the selection. Subclasses then place the views in setLayout.
 * update() rebuilds the layout, scales bitmaps and text by scale_ and the icon settings, positions
 * the view and sets opacities. A click toggles a single selection, saves or deletes the entry,
 * then posts a progress-refresh event.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisieRef;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

//=================================================================================================
//=================================================================================================
public abstract class SmileysEcranGraphiqueView extends GridLayout {

    /**
     * Unscaled margin in pixels, multiplied by scale_ in gridSpacing().
     */
    protected static final int GRID_SPACING=4;
    /**
     * Font size at which checkbox bitmaps are drawn at their natural size; see updateCheckBox.
     */
    protected static final int TAILLE_TEXTE_REFERENCE=26;
    /**
     * Only update() reads this, so setScale must come before update to take effect.
     */
    protected float scale_=1f;
    protected IconeEcran iconeEcran_;
    protected OrganisationActivite organisationActivite_;
    protected SaisieRef saisieRef_;
    /**
     * The bitmap, image view and checkbox view lists are built in the same loop, so they always
     * have the same length and line up by index.
     */
    protected ArrayList<Bitmap> bitmapSmileys_;
    protected ArrayList<ImageView> imageViewSmileys_;
    protected ArrayList<Bitmap> bitmapsCheckBoxesOnOff_;
    protected ArrayList<ImageView> imageViewCheckBoxes_;
    protected Typeface calibriTypeFace_;
    protected TextView titreView_;
    protected ArrayList<TextView> etatsTextView_;
    protected ArrayList<String> etats_;
    /**
     * One flag per image asset, all false at creation; a state with no image has no flag.
     */
    protected ArrayList<Boolean> isChecked_;

    //----------------------------------------------------------------------------------------------
    public SmileysEcranGraphiqueView(Context context,String texte, ArrayList<String> imagesAssets, ArrayList<String> etats, ArrayList<String> boxesOnOffImages, OrganisationActivite organisationActivite) {
        super(context);
        init(context,texte,imagesAssets,etats,boxesOnOffImages,organisationActivite);
    }

    //----------------------------------------------------------------------------------------------
    protected int gridSpacing() {
        // For example, a scale of 1.5 gives round(1.5*4) = 6 pixels.
        return Math.round(scale_*GRID_SPACING);
    }

    //----------------------------------------------------------------------------------------------
    public OrganisationActivite organisationActivite() {
        return organisationActivite_;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isEtatMultiple() {
        // Rebuilds the element reference on each call; an item that is not an element counts as
        // not multiple.
        boolean isEtatMultiple=false;
        if (organisationActivite_.isElement()) {
            ElementRef elementRef=new ElementRef(organisationActivite_.activite(),organisationActivite_.idElement());
            isEtatMultiple=(elementRef.type()==ElementRef.TYPE_ETAT_MULTIPLE);
        }
        return isEtatMultiple;
    }

    //----------------------------------------------------------------------------------------------
    protected abstract void setLayout();

    //----------------------------------------------------------------------------------------------
    public static ArrayList<String> imageAssets(int type,int nombreEtats) {
        // Images are listed in state order, so image i belongs to state i. Padlock types give two
        // images even for more states, checkbox types give coche1 then coche0 for each other state
        // (3 states give coche1, coche0, coche0), and an unknown type or fewer than two states
        // gives an empty list.
        ArrayList<String> images=new ArrayList<String>();
        switch (type) {
            case IconeEcran.TYPE_ICONE_SMILEY_VERTICAL:
            case IconeEcran.TYPE_ICONE_SMILEY_HORIZONTAL: {
                if (nombreEtats>=2) {
                    images.add("images/smiley_ok.png");
                    images.add("images/smiley_ko.png");
                    if (nombreEtats>=3) {
                        images.add("images/smiley_bof.png");
                    }
                }
                break;
            }
            case IconeEcran.TYPE_ICONE_SMILEY2_VERTICAL:
            case IconeEcran.TYPE_ICONE_SMILEY2_HORIZONTAL: {
                if (nombreEtats>=2) {
                    images.add("images/content.png");
                    images.add("images/triste.png");
                    if (nombreEtats>=3) {
                        images.add("images/smiley_.png");
                    }
                }
                break;
            }
            case IconeEcran.TYPE_ICONE_CADENAS_VERTICAL:
            case IconeEcran.TYPE_ICONE_CADENAS_HORIZONTAL: {
                if (nombreEtats>=2) {
                    images.add("images/cadena_ferme.png");
                    images.add("images/cadena_ouvert.png");
                }
                break;
            }
            case IconeEcran.TYPE_ICONE_COCHE_VERTICAL:
            case IconeEcran.TYPE_ICONE_COCHE_HORIZONTAL: {
                if (nombreEtats>=2) {
                    images.add("images/coche1.png");
                    for (int i=1;i<nombreEtats;i++) {
                        images.add("images/coche0.png");
                    }
                }
                break;
            }
        }
        return images;
    }

    //----------------------------------------------------------------------------------------------
    public static ArrayList<String> checkboxesOnOffAssets(int type) {
        // Only checkbox types give the on/off pair; any other type gives an empty list, and
        // updateCheckBox then does nothing.
        ArrayList<String> images=new ArrayList<String>();
        switch (type) {
            case IconeEcran.TYPE_ICONE_COCHE_VERTICAL:
            case IconeEcran.TYPE_ICONE_COCHE_HORIZONTAL: {
                images.add("images/coche1.png");
                images.add("images/coche0.png");
                break;
            }
        }
        return images;
    }

    //----------------------------------------------------------------------------------------------
    protected View.OnClickListener clickListener(int index) {
        // init calls this once per index for images, checkboxes and labels, so an override decides
        // how every click behaves.
        return new OnEtatItemClickListener(index);
    }

    //----------------------------------------------------------------------------------------------
    private void init(Context context,String texte, ArrayList<String> imagesAssets, ArrayList<String> etats, ArrayList<String> boxesOnOffImages, OrganisationActivite organisationActivite) {
        // Keeps the state list itself; setEtat and the listeners look values up in it by index.
        etats_=etats;
        organisationActivite_=organisationActivite;
        iconeEcran_=new IconeEcran(organisationActivite.icone());
        calibriTypeFace_ = Configuration.calibriTypeFace(context);
        titreView_=new TextView(context);
        titreView_.setText(texte);
        titreView_.setTypeface(calibriTypeFace_);

        // Checkbox bitmaps are decoded once here, and each update rescales them from these
        // originals.
        bitmapsCheckBoxesOnOff_=new ArrayList<Bitmap>();
        for (int i=0;i<boxesOnOffImages.size();i++) {
            Bitmap bitmap= Pixel.assetToBitmap(context,boxesOnOffImages.get(i));
            bitmapsCheckBoxesOnOff_.add(bitmap);
        }

        bitmapSmileys_=new ArrayList<Bitmap>();
        imageViewSmileys_ = new ArrayList<ImageView>();
        imageViewCheckBoxes_ = new ArrayList<ImageView>();
        isChecked_=new ArrayList<Boolean>();
        // Loops over images, not states, so the flag list and the image, bitmap and checkbox lists
        // all get one entry per image.
        for (int i=0;i<imagesAssets.size();i++) {
            Bitmap bitmap= Pixel.assetToBitmap(context,imagesAssets.get(i));
            bitmapSmileys_.add(bitmap);
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageViewSmileys_.add(imageView);
            imageView.setOnClickListener(clickListener(i));
            ImageView imageViewCheckbox = new ImageView(context);
            imageViewCheckbox.setAdjustViewBounds(true);
            imageViewCheckBoxes_.add(imageViewCheckbox);
            imageViewCheckbox.setOnClickListener(clickListener(i));
            isChecked_.add(false);
        }

        etatsTextView_ = new ArrayList<TextView>();
        // One label per state; clicking the label acts like clicking the image of the same index.
        for (int i=0;i<etats_.size();i++) {
            String etat=etats_.get(i);
            TextView textView=new TextView(context);
            textView.setText(etat);
            textView.setTypeface(calibriTypeFace_);
            etatsTextView_.add(textView);
            textView.setOnClickListener(clickListener(i));
        }

        // loadSaisie must come before initEtat, which reads saisieRef_.
        loadSaisie();
        initEtat();
    }

    //----------------------------------------------------------------------------------------------
    protected void initEtat() {
        // Restores the selection only when a value was saved; a value matching no state leaves
        // everything unchecked.
        if(saisieRef_.yaValeur()) {
            setEtat(saisieRef_.valeur());
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void loadSaisie() {
        // Builds a new entry object on each call; the click handler reloads it before deleting.
        saisieRef_=new SaisieRef(organisationActivite_.activite());
        saisieRef_.load(organisationActivite_.idElement(),SaisieRef.TYPE_ELEMENT);
    }

    //----------------------------------------------------------------------------------------------
    public void setScale(float scale) {
        // Nothing is redrawn until update() runs.
        scale_ =scale;
    }

    //----------------------------------------------------------------------------------------------
    public void update() {
        // Layout comes first so the views exist in the grid before they are restyled.
        setLayout();
        // For example, an icon scale factor of 0.5 at scale 2 gives 1.0. Bitmaps are scaled from
        // the decoded originals each time, so repeated updates don't compound the scaling.
        float scaleFactor=iconeEcran_.scaleFactor_*scale_;
        int taillePolice=iconeEcran_.taillePolice_;
        for (int i = 0; i< imageViewSmileys_.size(); i++) {
            Bitmap scaledBitmap= Pixel.scale(bitmapSmileys_.get(i),scaleFactor);
            imageViewSmileys_.get(i).setImageBitmap(scaledBitmap);
        }
        updateCheckBoxes();
        //---
        int marge=Math.round(scale_*Configuration.TEXT_PADDING);
        int couleurFond=iconeEcran_.couleurFond();
        // Sizes are in pixels: font 20 at scale 1.5 gives 30 px.
        float taillePoliceScaled=taillePolice*scale_;
        int couleurPolice=Color.parseColor(iconeEcran_.couleurPolice_);
        for (int i=0;i<etatsTextView_.size();i++) {
            TextView textView=etatsTextView_.get(i);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,taillePoliceScaled);
            textView.setPadding(marge,marge,marge,marge);
            textView.setBackgroundColor(couleurFond);
            textView.setTextColor(couleurPolice);
        }
        //---
        titreView_.setTextSize(TypedValue.COMPLEX_UNIT_PX,taillePoliceScaled);
        titreView_.setPadding(marge,marge,marge,marge);
        titreView_.setBackgroundColor(couleurFond);
        titreView_.setTextColor(couleurPolice);
        //---
        setX(iconeEcran_.x_ * scale_);
        setY(iconeEcran_.y_ * scale_);
        // Runs last so opacity reflects the check flags after any changes.
        setOpacity();
    }

    //----------------------------------------------------------------------------------------------
    protected void setOpacityTitre(boolean coche) {
        // Unless the activity is permanent by its properties, the title is dimmed to half opacity
        // while no state is selected.
        if (saisieRef_.activite().isPermanenteParProprietes()) {
            titreView_.setAlpha(1f);
        } else {
            if (coche) { titreView_.setAlpha(1f); } else { titreView_.setAlpha(Configuration.OPACITY_50_PERCENT); }
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void setOpacity() {
        boolean coche=false;
        // Each selected state is fully opaque and the others are at half opacity; coche becomes
        // true if any state is selected. This loop relies on each image index also having a label.
        for (int i=0;i<imageViewSmileys_.size();i++) {
            float alpha=Configuration.OPACITY_50_PERCENT;
            if (isChecked_.get(i)) { alpha=1f; coche=true; } else { alpha=Configuration.OPACITY_50_PERCENT; }
            imageViewSmileys_.get(i).setAlpha(alpha);
            etatsTextView_.get(i).setAlpha(alpha);
            // Skips checkbox views that don't exist.
            if (i<imageViewCheckBoxes_.size()) {
                imageViewCheckBoxes_.get(i).setAlpha(alpha);
            }
        }
        setOpacityTitre(coche);
    }

    //----------------------------------------------------------------------------------------------
    protected void updateCheckBoxes() {
        for (int i = 0; i< imageViewCheckBoxes_.size(); i++) {
            updateCheckBox(i);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void updateCheckBox(int index) {
        // Needs both the on and off bitmaps, or nothing changes.
        if (bitmapsCheckBoxesOnOff_.size()>=2) {
            // For example, font 13 at scale 2 gives (13/26)*2 = 1.0, which is natural size.
            float scaleFactor=(iconeEcran_.taillePolice_/(float)TAILLE_TEXTE_REFERENCE)*scale_;
            Bitmap bitmap=null;
            if (isChecked_.get(index)) { bitmap=bitmapsCheckBoxesOnOff_.get(0); } else { bitmap=bitmapsCheckBoxesOnOff_.get(1); }
            Bitmap scaledBitmap= Pixel.scale(bitmap,scaleFactor);
            imageViewCheckBoxes_.get(index).setImageBitmap(scaledBitmap);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void setChecked(int index,boolean checked) {
        // An index beyond the flag list is ignored.
        if (index<isChecked_.size()) {
            isChecked_.set(index,checked);
            updateCheckBox(index);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void uncheckAll() {
        for (int i=0;i<isChecked_.size();i++) {
            setChecked(i,false);
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void setEtat(String value) {
        // Exact match on the first occurrence; an unknown value leaves the current selection
        // untouched.
        int i=etats_.indexOf(value);
        if (i>=0) {
            uncheckAll();
            setChecked(i,true);
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    protected class OnEtatItemClickListener implements View.OnClickListener {

        protected int index_;

        //------------------------------------------------------------------------------------------
        public OnEtatItemClickListener(int index) {
            index_=index;
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view) {
            // Deselecting reloads the entry before deleting it. Selecting saves the state's text
            // as the value. Both paths end with update().
            if (isChecked_.get(index_)) {
                uncheckAll();
                loadSaisie();
                saisieRef_.delete();
                update();
            } else {
                uncheckAll();
                setChecked(index_,true);
                saisieRef_.setValeur(etats_.get(index_));
                saisieRef_.saveWithTokenAndTime();
                update();
            }
            // Posted on both paths so progress displays recount.
            EventBus.getDefault().post(new Evenement.RafraichirAvancement());
        }
    }
}
//=================================================================================================
//=================================================================================================
