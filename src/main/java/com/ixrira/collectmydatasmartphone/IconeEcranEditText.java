/*
 * Shows an editable text field for one screen icon and writes its value back through SaisieRef.
 * The constructor loads the entry of the element or ensemble and shows any stored value. setScale
 * followed by update sizes and places the field; each update rebuilds its layout parameters, text
 * size and border. The keyboard action calls doLostFocus, which stores a changed value, posts
 * refresh events and hides the keyboard.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

/**
 * In-screen input field of a graphic screen (type -2): placed at the icon position x_, y_ with the
 * size of the text box, both times the screen scale. Its value is saved when it loses focus.
 */
public class IconeEcranEditText extends SavableEditText
{
    private OrganisationActivite organisationActivite_;
    private IconeEcran iconeEcran_;
    private SaisieRef saisieRef_;
    /**
     * Screen scale applied by update; it stays 1 until setScale is called.
     */
    private float scale_ = 1;

    public IconeEcranEditText(Context context, OrganisationActivite organisationActivite)
    {
        super(context);
        organisationActivite_ = organisationActivite;
        iconeEcran_ = new IconeEcran(organisationActivite.icone());

        saisieRef_ = new SaisieRef(organisationActivite.activite());
        // The entry belongs to the element when the organisation is an element, otherwise to its
        // ensemble.
        if (organisationActivite.isElement())
            saisieRef_.load(organisationActivite.idElement(), SaisieRef.TYPE_ELEMENT);
        else
            saisieRef_.load(organisationActivite.idEnsemble(), SaisieRef.TYPE_ENSEMBLE);
        if (saisieRef_.yaValeur())
            setText(saisieRef_.valeur());

        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Any editor action, not only Done, saves the value and drops focus.
        setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                doLostFocus();
                return true;
            }
        });
        setTypeface(Configuration.calibriTypeFace(context));
        setTextColor(Color.parseColor(iconeEcran_.couleurPolice_));
        setPadding(0, 0, 0, 0);
    }

    public OrganisationActivite organisationActivite()
    {
        return organisationActivite_;
    }

    public void setScale(float scale)
    {
        scale_ = scale;
    }

    public void update()
    {
        // Example: scale 1.5 and a 101 by 20 text box give 152 by 30 pixels; rounding up keeps the
        // box from being cut short.
        setLayoutParams(new RelativeLayout.LayoutParams((int) Math.ceil(scale_ * iconeEcran_.largeurTexte_), (int) Math.ceil(scale_ * iconeEcran_.hauteurTexte_)));
        // Pixel units make the font follow the same scale as the box rather than the user's
        // text-size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, scale_ * iconeEcran_.taillePolice_);
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(iconeEcran_.couleurFond());
        // The border is at least one pixel wide and thickens as the scale grows.
        fond.setStroke(Math.max(1, Math.round(scale_)), Color.BLACK);
        setBackground(fond);
        setX(scale_ * iconeEcran_.x_);
        setY(scale_ * iconeEcran_.y_);
    }

    /**
     * Saves the value if it changed, as SaisieFragment.valider does, then drops focus and keyboard.
     */
    public void doLostFocus()
    {
        String valeur = getText().toString();
        // A missing stored value counts as empty, so an untouched empty field saves nothing.
        String ancienne = saisieRef_.valeur() != null ? saisieRef_.valeur() : "";
        if (!valeur.equals(ancienne))
        {
            saisieRef_.setValeur(valeur);
            saisieRef_.saveWithTokenAndTime();
        }
        // Only an element gets its screen value redisplayed; progress is refreshed in both cases.
        if (organisationActivite_.isElement())
            EventBus.getDefault().post(new Evenement.AfficherValeurEcran(organisationActivite_.idElement()));
        EventBus.getDefault().post(new Evenement.RafraichirAvancement());

        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
