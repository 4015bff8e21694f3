/*
 * Action bar for the tablet screens that adds a text search field, a barcode search button and a
 * tree display button to the bar it extends. The constructor wires these views once through init.
 * Searches leave the bar only as events on the default EventBus, carrying either the typed text or
 * a barcode read request. Each time a memorised activity is set, the barcode button's visibility
 * is updated from that activity's properties.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Evenement;

import org.greenrobot.eventbus.EventBus;

abstract public class TabletteActionBarBase
                            extends ActionBarTitrePourcentage
{
    /**
     * Returned by afficherArborescenceImageView(); this class attaches no listener to it.
     */
    private ImageView           afficherArborescenceImageView_;
    private EditText            rechercherEdit_;
    private ImageView           rechercherImage_;

    public TabletteActionBarBase(Context context)
    {
        super(context);
        // init runs after super(context) because it looks the child views up by id inside this
        // bar; if the edit field or the barcode image is not found, the next call on it throws.
        init();
    }

    @Override
    public void setActiviteMemorisee( ActiviteMemoriseeRef activiteMemoriseeRef)
    {
        // The test reads the inherited activiteMemoriseeRef_, not the parameter, after the
        // superclass call; if that field or the button is null, the button keeps its current
        // visibility. INVISIBLE, unlike GONE, keeps the button's space in the bar.
        super.setActiviteMemorisee( activiteMemoriseeRef);
        // Le bouton de recherche par code barre n'est visible que si l'activité
        // mémorisée le permet
        if ( (activiteMemoriseeRef_ != null) && (rechercherImage_ != null))
        {
            if ( activiteMemoriseeRef_.proprietes().rechercherParCodeBarre())
                rechercherImage_.setVisibility( View.VISIBLE);
            else
                rechercherImage_.setVisibility( View.INVISIBLE);
        }
    }

    private void init()
    {

        afficherArborescenceImageView_ = (ImageView) findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.btn_afficher_arborescence);

        rechercherEdit_ = (EditText) findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.rechercherEdit);
        rechercherEdit_.setSingleLine( true);
        rechercherEdit_.setImeOptions( EditorInfo.IME_ACTION_SEARCH);
        rechercherEdit_.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event)
            {
                // Returning true consumes the action; false lets the field apply its default
                // handling. Example: the keyboard search key gives IME_ACTION_SEARCH and runs one
                // search, while an Enter key-up with another action id returns false.
                boolean handled = false;
                if ( actionId == EditorInfo.IME_ACTION_SEARCH)
                    handled = true;

                // A hardware Enter key also starts the search, once, on its key-down. The event is
                // null for plain IME actions, hence the check.
                if ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    handled = true;
                if ( handled)
                {
                    doRechercher();
                    return true;
                }
                else
                    return false;
            }

        });



        rechercherImage_ = (ImageView) findViewById( com.ixrira.collectmydatasmartphone_gui.R.id.rechercherImage);
        rechercherImage_.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                doRechercherParCodeBarre();
            }
        });

    }

    public ImageView afficherArborescenceImageView()
    {
        return afficherArborescenceImageView_;
    }

    public void doRechercher()
    {
        // The raw text is sent without trimming, so an empty field posts a search for an empty
        // string.
        String texteRecherche = rechercherEdit_.getText().toString();
        EventBus.getDefault().post( new TabletteEvenement.RechercherPremierEnsembleOuElement( texteRecherche));
    }

    public void doRechercherParCodeBarre()
    {
        // Only the request is posted, with a null argument; no scan happens in this class.
        EventBus.getDefault().post( new Evenement.LireCodeBarre( null));
    }

    @Override
    protected void setTitreVisibility()
    {
        // Aucun traitement du titre dans cette barre
    }

}
