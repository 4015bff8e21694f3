/*
 * A text label placed on a graphical screen for one organisation entry, which is either an element
 * or a set. The constructor loads the matching entry record and picks a click action: an RFID
 * read, a 1D barcode read, or opening the entry. update() must be called after setScale. It
 * reloads the entry and rebuilds size, text, opacity, colours and position, all multiplied by the
 * current scale. While the view is attached it listens on EventBus and reruns update() when a
 * displayed value or a saved entry matches its own.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.Evenement;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.SaisieRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TexteEcranGraphiqueView extends TextView
{
    /**
     * Multiplies every size, offset and font size in update(); changing it has no visible effect
     * until update() runs.
     */
    private float scale_ = 1;
    private boolean isRFID_ = false;
    private boolean isCodeBarre_ = false;
    private SaisieRef saisieRef_;
    private OrganisationActivite organisationActivite_;
    private IconeEcran iconeEcran_;
    
    public TexteEcranGraphiqueView(Context context, OrganisationActivite organisationActivite)
    {
        super(context);
        
        organisationActivite_ = organisationActivite;
        iconeEcran_ = new IconeEcran(organisationActivite.icone());
        
        // Loaded before any click or event can arrive, so saisieRef_ is never null afterwards; the
        // SaisieEnregistree handler relies on this.
        loadSaisie();
        
        setGravity(Gravity.CENTER);
        
        // Only element organisations can get a reader listener; sets always open the entry screen.
        if(organisationActivite_.isElement())
        {
            long idElement = organisationActivite_.idElement();
            ElementRef elementRef = new ElementRef(organisationActivite_.activite(), idElement);
            if(elementRef.type()==ElementRef.TYPE_RFID)
                isRFID_ = true;
            else if(elementRef.type()==ElementRef.TYPE_ELEMENT_CODE_BARRE_1D)
                isCodeBarre_ = true;
        }
        
        // RFID is checked before barcode, so at most one special listener is installed.
        if(isRFID_==true)
            setOnClickListener(onClickRFIDListener_);
        else if(isCodeBarre_==true)
            setOnClickListener(onClickCodeBarreListener_);    
        else
            setOnClickListener(onClickListener_);            
    }
    
    public OrganisationActivite organisationActivite()
    {
        return organisationActivite_;
    }
    
    /**
     * Builds a fresh SaisieRef on every call and returns whether the load succeeded; update()
     * calls it each time so the label shows the latest stored value.
     */
    protected boolean loadSaisie()
    {
        saisieRef_ = new SaisieRef(organisationActivite_.activite());
        
        if(organisationActivite_.isElement()) // si c'est un element
            return saisieRef_.load(organisationActivite_.idElement(), SaisieRef.TYPE_ELEMENT);
        else
            return saisieRef_.load(organisationActivite_.idEnsemble(), SaisieRef.TYPE_ENSEMBLE);
    }
    
    public void setScale(float scale)
    {
        scale_ = scale;
    }
    
    public void update()
    {
        // Font size in pixels, used at the setTextSize call; for example scale 2 and taillePolice_
        // 12 give 24 px.
        float finalTextScaledSize = scale_*iconeEcran_.taillePolice_;
        String valeur = "";
        String texte = iconeEcran_.texte_;
        
        setLineSpacing(Configuration.TEXT_SPACING_ADD, Configuration.TEXT_SPACING_MULT);
        
        // on calcul la taille du texte en largeur et en hauteur
        int textWidth = (int)Math.ceil(scale_*iconeEcran_.largeurTexte_);
        // Rounding up keeps the box from shrinking below the scaled text; 1.5 × 101 = 151.5
        // becomes 152.
        int textHeight = (int)Math.ceil(scale_*iconeEcran_.hauteurTexte_);
        
        GradientDrawable gdDefault = new GradientDrawable();
        
        // Both branches size the box the same way; only the fixed-size type adds a stroke of
        // round(3 × scale), for example 5 px at scale 1.5.
        if(iconeEcran_.type_==IconeEcran.TYPE_ICONE_TEXTE_TAILLE_FIXE) // avec bordure noire
        {
            setWidth(textWidth);
            setHeight(textHeight);
            gdDefault.setStroke(Math.round(3*scale_), Color.BLACK);
        }
        else
        {
            setWidth(textWidth);
            setHeight(textHeight);
        }

        // Opacity is reset on each update so that a label dimmed earlier becomes opaque again when
        // the dimming condition no longer holds.
        setAlpha(1.0f);
        boolean ok = loadSaisie();
        boolean isElement = false;
        boolean yaValeur = false;

        
        if(organisationActivite_.isElement())
            isElement = true;
        
        if(isElement==true)
        {
            
            if(ok)
            {
                // The value goes under the label only when the icon has no image: "\n[value]" with
                // a value, or "\n[]" without one. yaValeur is set only in the first case.
                if(!iconeEcran_.yaIcone())
                {
                    valeur+="\n[";
                    if(saisieRef_.yaValeur())
                    {
                        valeur+=saisieRef_.formatedValeur(getContext());
                        yaValeur = true;
                    }
                    valeur+="]";
                }
                
                // A loaded element is dimmed to 50 % whenever its activity is not permanent by
                // properties, whether or not it has a value.
                if(!saisieRef_.activite().isPermanenteParProprietes())
                    setAlpha(Configuration.OPACITY_50_PERCENT);
            } 
        }
        else
        {
            if(organisationActivite_.isEnsemble())
            {
                long idEnsemble = organisationActivite_.idEnsemble();
                // A set is dimmed only when all of its entries are done and the activity is not
                // permanent by properties.
                if(organisationActivite_.activite().avancement(idEnsemble).allSaisiesDone())
                    if(!saisieRef_.activite().isPermanenteParProprietes())
                        setAlpha(Configuration.OPACITY_50_PERCENT);
            }
            
        }
        
        int colorText = Color.BLACK;
        int colorRect = Color.BLACK;
        
        // The dynamic line-edit type always shows the bare label without brackets or colouring.
        if(iconeEcran_.type_!=IconeEcran.TYPE_ICONE_LINE_EDIT_DYNAMIQUE)
        {
            // With the preference off, the brackets and value are dropped and only the label text
            // remains.
            boolean afficherValeurSaisie = PreferencesGlobales.getBoolean(getContext(), "display_valeur_saisie_in_icone"); 
            if(afficherValeurSaisie==false)
                valeur = "";

            String textWithValeur = texte+valeur;
            
            Spannable spannable = new SpannableString (textWithValeur); 
            
            // The red span starts at texte.length(), so only the appended value part is coloured,
            // never the icon label.
            if(yaValeur==true) // mettre en rouge si hors gamme
            {
                if(saisieRef_.isHorsGamme())
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), texte.length(), textWithValeur.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }             
            setText(spannable, TextView.BufferType.SPANNABLE);
        }
        else
            setText(texte);

        setTypeface(Configuration.calibriTypeFace(getContext()));
        // The negative bottom padding scales too; at scale 1.5 it is -(int)7.5 = -7 px.
        setPadding(0, 0, 0, -(int)(5*scale_)); 
        setIncludeFontPadding(false);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextScaledSize);
        
        // The icon's own colours are the defaults; the consignation checks below can override
        // both.
        colorText = Color.parseColor(iconeEcran_.couleurPolice_);
        colorRect = iconeEcran_.couleurFond();
        
        if(saisieRef_.type()==SaisieRef.TYPE_ELEMENT)
        {
            // For elements, an out-of-range or consigned entry gives white on red. This takes
            // precedence over the pink case, which needs consignation enabled and a bottom-up
            // check returning exactly 2.
            if(saisieRef_.isHorsGamme()||saisieRef_.isConsignee())
            {
                colorText = Color.WHITE;
                colorRect = Color.RED;            
            }
            
            else if(saisieRef_.activite().proprietes().consignation())
            {                
                if(saisieRef_.activite().isEnsembleOuElementConsigneBottomTop(null, saisieRef_.id_colonne_value())==2)
                {
                    colorText = Color.WHITE;
                    colorRect = 0xFFFFC0CB;
                }
            }
        }
        else if(saisieRef_.type()==SaisieRef.TYPE_ENSEMBLE)
        {
            // For sets, a top-down result above 0 gives red. Otherwise a bottom-up result of 2 or
            // any consigned descendant gives pink, 0xFFFFC0CB as opaque ARGB.
            if(saisieRef_.activite().proprietes().consignation())
            {                
                if(saisieRef_.activite().isEnsembleConsigneTopBottom(saisieRef_.id_colonne_value())>0)
                {
                    colorText = Color.WHITE;
                    colorRect = Color.RED;
                }
                else if((saisieRef_.activite().isEnsembleOuElementConsigneBottomTop(saisieRef_.id_colonne_value(), null)==2)||
                   (saisieRef_.activite().containsDescendantConsigne(saisieRef_.id_colonne_value())))
                {
                    colorText = Color.WHITE;
                    colorRect = 0xFFFFC0CB;
                }
            }
        }
        
        setTextColor(colorText);
        gdDefault.setColor(colorRect);
        
        setBackground(gdDefault);
        
        // The position is scaled like the size; an xTexte_ of 40 at scale 2 places the view at x =
        // 80.
        float x = scale_*iconeEcran_.xTexte_;
        float y = scale_*iconeEcran_.yTexte_;
        
        
        setX(x);
        setY(y);
    }
    
    /**
     * Used for every organisation that is neither RFID nor barcode; it posts the organisation
     * itself so the receiver can open its entry.
     */
    private OnClickListener onClickListener_ = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            EventBus.getDefault().post(new Evenement.AfficherSaisie(organisationActivite_));
        }
    };

    /**
     * Posts the current entry record, which is the one loaded by the latest update() or by the
     * constructor.
     */
    private OnClickListener onClickRFIDListener_ = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if(saisieRef_!=null)
                EventBus.getDefault().post(new Evenement.LireRFID(saisieRef_));
        }
    };

    private OnClickListener onClickCodeBarreListener_ = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if(saisieRef_!=null)
                EventBus.getDefault().post(new Evenement.LireCodeBarre(saisieRef_));
        }
    };
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
     
        // Registration is paired with unregistration on detach, so events reach the view only
        // while it is in a window.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering before super keeps events from arriving during teardown.
        EventBus.getDefault().unregister(this);
        
        super.onDetachedFromWindow();
    }

    @Subscribe()
    public void onEvent(Evenement.AfficherValeurEcran evenement)
    {
        // Sets never react to this event; only the element whose id matches refreshes.
        if(organisationActivite_.isElement()&&organisationActivite_.idElement()==evenement.id_element_)
            update();
    }

    @Subscribe()
    public void onEvent(Evenement.SaisieEnregistree evenement)
    {
        // Matches by entry id against the record loaded most recently, so a save for any other
        // entry is ignored.
        if(evenement.saisie_!=null&&evenement.saisie_.idSaisie()==saisieRef_.idSaisie())
            update();
    }
}
