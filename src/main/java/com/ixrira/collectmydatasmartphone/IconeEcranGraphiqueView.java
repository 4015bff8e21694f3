/*
 * Shows the bitmap of one icon on a graphic screen. Its size is its own scale factor times the
 * screen scale, and its position is its coordinates times the screen scale. setScale stores the
 * screen scale and hands the combined scale to the parent class; onMeasure then sizes the view
 * from the drawable's intrinsic size and that scale. A tap posts an event: an RFID or
 * one-dimensional barcode read for those element types, otherwise the entry screen.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.Icone;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;

/**
 * Icon of a graphic screen (type 0): the bitmap of table icones, placed at x_, y_ and drawn at
 * scaleFactor_, both times the screen scale. A tap acts like a tap on its text.
 */
public class IconeEcranGraphiqueView extends ScaledImageView
{
    private OrganisationActivite organisationActivite_;
    private IconeEcran iconeEcran_;
    /**
     * The screen scale alone, kept apart from the combined scale because the position uses only
     * this one.
     */
    private float echelleEcran_ = 1;

    public IconeEcranGraphiqueView(Context context, OrganisationActivite organisationActivite)
    {
        super(context);
        organisationActivite_ = organisationActivite;
        iconeEcran_ = new IconeEcran(organisationActivite.icone());

        // Without an icon no bitmap is set, and onMeasure gives the view zero size.
        if (iconeEcran_.yaIcone())
        {
            Icone icone = new Icone(organisationActivite.activite(), iconeEcran_.idIcone_);
            icone.loadIcone();
            setImageBitmap(icone.bitmap());
        }
        // Applies scaleFactor_ even before the screen scale is known.
        setScale(1);

        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClic();
            }
        });
    }

    public OrganisationActivite organisationActivite()
    {
        return organisationActivite_;
    }

    @Override
    void setScale(float scale)
    {
        echelleEcran_ = scale;
        // Example: scaleFactor_ 0.5 at screen scale 2 draws the bitmap at 1.0, while the position
        // becomes x_ × 2.
        super.setScale(iconeEcran_.scaleFactor_ * scale);
        requestLayout();
    }

    @Override
    void update()
    {
        super.update();
        // The position uses only the screen scale, not the icon's own factor.
        setX(iconeEcran_.x_ * echelleEcran_);
        setY(iconeEcran_.y_ * echelleEcran_);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getDrawable();
        if (d == null)
            setMeasuredDimension(0, 0);
        else
            setMeasuredDimension(Math.round(d.getIntrinsicWidth() * scale_), Math.round(d.getIntrinsicHeight() * scale_));
    }

    /**
     * Element type 8 reads an RFID tag, type 13 a barcode; anything else opens the entry screen.
     */
    private void onClic()
    {
        if (organisationActivite_.isElement())
        {
            // The type is loaded only for elements; an ensemble always opens the entry screen.
            int type = new ElementRef(organisationActivite_.activite(), organisationActivite_.idElement()).type();
            if ((type == ElementRef.TYPE_RFID) || (type == ElementRef.TYPE_ELEMENT_CODE_BARRE_1D))
            {
                SaisieRef saisieRef = new SaisieRef(organisationActivite_.activite());
                saisieRef.load(organisationActivite_.idElement(), SaisieRef.TYPE_ELEMENT);
                if (type == ElementRef.TYPE_RFID)
                    EventBus.getDefault().post(new Evenement.LireRFID(saisieRef));
                else
                    EventBus.getDefault().post(new Evenement.LireCodeBarre(saisieRef));
                // Returning here keeps the entry screen from opening as well.
                return;
            }
        }
        EventBus.getDefault().post(new Evenement.AfficherSaisie(organisationActivite_));
    }
}
