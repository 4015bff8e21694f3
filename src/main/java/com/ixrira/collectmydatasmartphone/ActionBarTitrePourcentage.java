/*
 * Builds the custom view that replaces the action bar's title. It holds a title, a percentage
 * text, a sync icon and the current ensemble's name, plus a home button that posts Evenement.Home
 * on the default EventBus. setActionBar installs the view in the bar. setActiviteMemorisee should
 * come before setConnectivityIcon and setIdEnsembleCourant, because both read the stored reference
 * and do nothing with it while it is null. setTitre and setIdEnsembleCourant both end in
 * setTitreVisibility, which subclasses can override, for instance with the phone rule in
 * setTitreVisibilityPhoneImpl.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.EnsembleRef;
import com.ixrira.noyau.Evenement;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom action-bar view: activity title, progress percentage, sync icon of a permanent activity,
 * current ensemble name, plus the tree button and search views used by TabletteActionBarBase.
 */
public class ActionBarTitrePourcentage extends LinearLayout
{
    /**
     * Null until setActiviteMemorisee is called; while it is null the sync icon stays untouched
     * and no ensemble name is looked up.
     */
    protected ActiviteMemoriseeRef activiteMemoriseeRef_;
    private TextView titre_;
    private TextView pourcentage_;
    private ImageView connectivityIcon_;
    private TextView ensembleCourant_;
    /**
     * Kept so the title visibility rule can tell the root (0) or no ensemble (-1) from a nested
     * ensemble.
     */
    private long idEnsembleCourant_ = -1;

    public ActionBarTitrePourcentage(Context context)
    {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflates the layout into this LinearLayout itself, so the findViewById calls below
        // search its own children.
        inflate(context, R.layout.action_bar_titre_pourcentage, this);
        titre_ = (TextView) findViewById(R.id.actionBarTitre);
        pourcentage_ = (TextView) findViewById(R.id.actionBarPourcentage);
        connectivityIcon_ = (ImageView) findViewById(R.id.actionBarConnectivite);
        ensembleCourant_ = (TextView) findViewById(R.id.actionBarEnsembleCourant);
        // The home button only posts an event; whatever subscribes to Evenement.Home handles the
        // navigation.
        findViewById(R.id.actionBarAccueil).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Evenement.Home());
            }
        });
    }

    public void setActiviteMemorisee(ActiviteMemoriseeRef activiteMemoriseeRef)
    {
        activiteMemoriseeRef_ = activiteMemoriseeRef;
    }

    public void setTitre(String titre)
    {
        titre_.setText(titre);
        setTitreVisibility();
    }

    public TextView titre()
    {
        return titre_;
    }

    public TextView pourcentage()
    {
        return pourcentage_;
    }

    public void setPourcentage(String pourcentage)
    {
        pourcentage_.setText(pourcentage);
    }

    /**
     * 1 = synchronisée, 2 = non synchronisée. Shown only for a permanent activity.
     */
    public void setConnectivityIcon(int etat)
    {
        // The icon is never hidden here: once shown, a later call only swaps the drawable.
        if (activiteMemoriseeRef_ == null || !activiteMemoriseeRef_.proprietes().permanente())
            return;
        // Any state other than 1, not only 2, shows the not-synchronised drawable.
        connectivityIcon_.setImageResource(etat == 1 ? R.drawable.ic_sync_ok : R.drawable.ic_sync_ko);
        connectivityIcon_.setVisibility(View.VISIBLE);
    }

    public void setActionBar(ActionBar actionBar)
    {
        // Hides the standard title and shows this view stretched to the bar's full width and
        // height.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(this, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * -1 : aucun ensemble courant. Le nom de la racine (0) n'est pas affiché, c'est le titre.
     */
    public void setIdEnsembleCourant(long idEnsemble)
    {
        idEnsembleCourant_ = idEnsemble;
        String nom = null;
        // Example: id 12 with a reference set shows that ensemble's name. With 0, -1 or no
        // reference, nom stays null, which clears the text and hides the view; an empty name is
        // hidden too.
        if ((idEnsemble > 0) && (activiteMemoriseeRef_ != null))
            nom = new EnsembleRef(activiteMemoriseeRef_, idEnsemble).nom();
        ensembleCourant_.setText(nom);
        ensembleCourant_.setVisibility((nom == null || nom.isEmpty()) ? View.GONE : View.VISIBLE);
        setTitreVisibility();
    }

    /**
     * Base rule: the title is always visible. Subclasses replace it.
     */
    protected void setTitreVisibility()
    {
        titre_.setVisibility(View.VISIBLE);
    }

    /**
     * Téléphone en portrait : hors de la racine, le nom de l'ensemble courant remplace le titre.
     */
    protected void setTitreVisibilityPhoneImpl()
    {
        // Example: in portrait at ensemble 12 the title is gone and the ensemble name stands in
        // for it; in landscape, or at 0 or -1, the title shows.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        titre_.setVisibility((portrait && idEnsembleCourant_ > 0) ? View.GONE : View.VISIBLE);
    }
}
