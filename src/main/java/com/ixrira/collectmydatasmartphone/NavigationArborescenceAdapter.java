/*
 * Builds the rows of a tree navigation list from the activity's SQLite database. Rows come in this
 * order: the ancestor sets of the current set, then the children of the current set merged with
 * its siblings, which are the children of its direct parent. fillEnsembleCourant appends the
 * ancestors through addEnsembleAncetres, which also records their ids in idEnsemblesAncetres_. It
 * then appends the other rows and marks in hiddenPositions_ each row whose organisation entry is
 * not visible. getCount and getItem work on visible positions only, and getView styles each row by
 * its tag, depth and saisie state. Because rows are only appended, effacer must run before a
 * refill.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.Couleur;
import com.ixrira.noyau.OrganisationActivite;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.SaisieRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

public class NavigationArborescenceAdapter extends BaseAdapter implements Serializable
{
	/**
	 * Caches the description TextView in the row tag so a reused row skips the lookup.
	 */
	public static class ViewHolder {
		public TextView textView;
	}

	/**
	 * All rows in display order, hidden ones included; indexes into this list are data indexes,
	 * not list positions.
	 */
	private ArrayList<NavigationArborescenceObject> data_;
    /**
     * Data indexes of rows to skip; the TreeSet keeps them sorted ascending, which getItem relies
     * on.
     */
    private TreeSet<Integer> hiddenPositions_;
	/**
	 * Id of the set whose children are listed; 0 until a set is chosen.
	 */
	private long ensembleCourant_;
	/**
	 * Id of the element opened last; null when a set was chosen directly, which lets the current
	 * set itself be highlighted instead.
	 */
	private Long idElementCourant_;
	private ArrayList<Long> idEnsemblesAncetres_;	// Les identifiants des ensembles ancêtres de l'ensemble courant
	private ActiviteMemoriseeRef activiteMemoriseeRef_;
	/**
	 * When false, getView gives the value column's layout weight to the title.
	 */
	private boolean valeurDisplayed_;

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Constructeur...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	NavigationArborescenceAdapter(Context context, ActiviteMemoriseeRef activiteMemoriseeRef) {
		data_ = new ArrayList<NavigationArborescenceObject>();
        hiddenPositions_ = new TreeSet<Integer>();
		idElementCourant_ = null;
		ensembleCourant_ = 0;

		activiteMemoriseeRef_ = activiteMemoriseeRef;
		valeurDisplayed_ = true;
	}
	
	/**
	 * Rebuilds hiddenPositions_ from scratch by loading each row's organisation entry, as an
	 * element or a set according to its type; it must run after every change to data_, or getCount
	 * and getItem fall out of step with the rows.
	 */
	private void updateHiddenPositions()
    {
        hiddenPositions_.clear();

        // Mettre à jour la liste des positions visibles...
        NavigationArborescenceObject navItem;
        OrganisationActivite organisationActivite = null;
        int type;
        long id;
        for (int i=0; i<data_.size(); i++)
        {
			navItem = data_.get(i);
			id = navItem.id();
			// A fresh OrganisationActivite per row, so no loaded state carries over from the
			// previous row.
			organisationActivite = new OrganisationActivite(activiteMemoriseeRef_);
			type = navItem.type();
			if (type == NavigationArborescenceObject.TYPE_ELEMENT)
				organisationActivite.loadElement(id);
			else if (type == NavigationArborescenceObject.TYPE_ENSEMBLE)
				organisationActivite.loadEnsemble(id);

			if (! organisationActivite.isVisible())
                hiddenPositions_.add(i);
        }

	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Afficher ou non la valeur et l'unité de mesure
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	void setValeurDisplayed(boolean valeurDisplayed)
	{
		valeurDisplayed_ = valeurDisplayed;
		// Redraws every row so the new layout weights apply.
		update();
	}
	
	public long getEnsembleCourant()
	{
		return ensembleCourant_;
	}
	
	public Long getIdElementCourant()
	{
		return idElementCourant_;
	}

	/**
	 * Only moves the current set and drops the current element; rows are not refetched, so callers
	 * follow with effacer and fillEnsembleCourant.
	 */
	public void setEnsembleCourant(long ensembleCourant)
	{
		ensembleCourant_ = ensembleCourant;
		idElementCourant_ = null;
		notifyDataSetChanged();
	}

	/**
	 * Refetches rows only when the new element's parent set differs from the previous element's;
	 * otherwise the same rows are redrawn and only the highlight moves.
	 */
	public void setElementCourant(long idElement)
	{
		OrganisationActivite organisationActivite = new OrganisationActivite(activiteMemoriseeRef_);
		// With no previous element this stays -1, so the rows are rebuilt unless idParent also
		// returns -1.
		long idEnsemblePrecedent = -1L;
		
		// Chercher l'ancêtre de l'élément courant...
		if (idElementCourant_ != null)
		{
			organisationActivite.loadElement(idElementCourant_);
			idEnsemblePrecedent = organisationActivite.idParent();
		}
		
		// Chercher l'ancêtre du nouvel element courant...
		idElementCourant_ = idElement;
		organisationActivite = new OrganisationActivite(activiteMemoriseeRef_);
		organisationActivite.loadElement(idElementCourant_);
		long idEnsembleCourant = organisationActivite.idParent();
		
		// Si les ensembles parents sont les mêmes, pas besoin de recharger tout l'arbre,
		// Sinon on recharge tout.
		if (idEnsembleCourant != idEnsemblePrecedent)
		{
			// The parent becomes the current set without clearing idElementCourant_, unlike
			// setEnsembleCourant, so the element keeps its highlight.
			ensembleCourant_ = idEnsembleCourant;
			effacer();
			fillEnsembleCourant();
		}
		
		notifyDataSetChanged();
	}
	
	public ActiviteMemoriseeRef activiteMemoriseeRef()
	{
		return activiteMemoriseeRef_;
	}
	
	/**
	 * Clears the hidden positions along with the rows; clearing only data_ would make getCount
	 * negative.
	 */
	public void effacer()
	{
		data_.clear();
        hiddenPositions_.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * The recursive query starts at the current set's organisation row and climbs id_parent links;
	 * the final select keeps only the ancestors, joined to their descriptions and ordered by
	 * organisation row id. fillEnsembleCourant takes the last recorded id as the direct parent.
	 */
	private void addEnsembleAncetres(SQLiteDatabase db)
	{
		// Replaced on each call, so the list always matches the latest fill.
		idEnsemblesAncetres_ = new ArrayList<Long>();
		
		String sql = "with recursive t as (" +
			      " select id, id_ensemble, id_parent" +
			      " from organisation_activites" +
			      " where id_ensemble = ?" +
			      " union all" +
			      " select o.id, o.id_ensemble, o.id_parent" +
			      " from organisation_activites o,t" +
			      " where o.id_ensemble = t.id_parent" +
			    " )" +
			    " select id, t.id_ensemble, e.description" +
			    " from t, ensembles e" +
			    " where e.id_ensemble = t.id_ensemble" +
			    " and t.id_ensemble != ?" +
			    " order by id asc; ";
		// Both placeholders take the current set: the first anchors the climb, the second drops
		// the current set from the result.
		String[] args = new String[2];
		args[0] = "" + ensembleCourant_;
		args[1] = "" + ensembleCourant_;
		
		Cursor cursor = db.rawQuery(sql, args);
		if( cursor != null && cursor.moveToFirst())
			do
			{
				long idEnsemble = cursor.getLong(1);
				// A set id of 0 gets no row but is still recorded below, so it counts toward the
				// depth used for colors and indentation.
				if (idEnsemble != 0)
				{
					String description = cursor.getString(2);
					NavigationArborescenceObject navItem =
							new NavigationArborescenceObject(NavigationArborescenceObject.TAG_ASCENDANT,
								  							 idEnsemble,
								  							 NavigationArborescenceObject.TYPE_ENSEMBLE,
								  							 description);
					data_.add(navItem);
				}
				
				idEnsemblesAncetres_.add(idEnsemble);
				
			} while(cursor.moveToNext());
		cursor.close();
	}

	
	/**
	 * Appends the rows for the current set to data_ and recomputes hidden positions; the caller
	 * clears old rows first.
	 */
	public void fillEnsembleCourant()
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activiteMemoriseeRef_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
		
		String where = "";
		String operator = "";
		String sql = "";
		String[] args = null;
		// -1 means no parent is known; every row is then tagged as a child, since the sibling test
		// needs idParent >= 0.
		Long idParent = new Long(-1);

		addEnsembleAncetres(db);			// Ajouter les ensembles ascendants prioritaires...

		// Les enfants...
		if (idEnsemblesAncetres_.size() > 0)
		{
			// With ancestors, a second select of the direct parent's children is added; UNION
			// drops duplicate rows, and the final order by o.id applies to the merged result.
			operator = " UNION ";
			where = operator +
					"SELECT o.id_ensemble, o.id_element, ens.description, elt.description, o.id, o.id_parent from " +
					" organisation_activites o " +
					" left join ensembles ens on ens.id_ensemble = o.id_ensemble " +
					" left join elements elt on elt.id_element = o.id_element " +
					"" +
					"where " +
					" o.id_parent = ? ";
			// The last ancestor is taken as the direct parent. For example, ancestors [0, 5] give
			// idParent 5, so args are the current set and "5".
			idParent = idEnsemblesAncetres_.get(idEnsemblesAncetres_.size() - 1);
			args = new String[2];
			args[0] = "" + ensembleCourant_;
			args[1] = idParent.toString();
		}
		else
		{
			args = new String[1];
			args[0] = "" + ensembleCourant_;
		}
		
		sql = "SELECT o.id_ensemble, o.id_element, ens.description, elt.description, o.id, o.id_parent from " +
			  " organisation_activites o " +
			  " left join ensembles ens on ens.id_ensemble = o.id_ensemble " +
			  " left join elements elt on elt.id_element = o.id_element " +
			  "" +
			  "where " +
			  " o.id_parent = ? " +
			  where +
			  " order by o.id";

		Cursor cursor = db.rawQuery(sql, args);

		if( cursor != null && cursor.moveToFirst())
			do
			{
				long id = -1;
				String description = "";
				int type = -1;
				// Each organisation row holds either a set id or an element id; a non-null set id
				// makes it a set row with the set's description, otherwise it is an element row.
				if (! cursor.isNull(0))
				{
					id = cursor.getLong(0);
					description = cursor.getString(2);
					type = NavigationArborescenceObject.TYPE_ENSEMBLE;
				}
				else
				{
					id = cursor.getLong(1);
					description = cursor.getString(3);
					type = NavigationArborescenceObject.TYPE_ELEMENT;
				}
				
				long idParentCursor = cursor.getLong(5);
				int tag = NavigationArborescenceObject.TAG_ENFANT;
				// Example with idParent 5: a row whose parent is 5 is a sibling, so the current
				// set itself appears among the siblings, while a row whose parent is the current
				// set is a child.
				if (idParent >= 0 && idParentCursor == idParent)
					tag = NavigationArborescenceObject.TAG_FRERE;
				
				NavigationArborescenceObject navItem =
						new NavigationArborescenceObject(tag, id, type, "" + description);
				data_.add(navItem);
				
			} while(cursor.moveToNext());
		cursor.close();
		
		db.close();
        // Hidden positions are computed only after all rows are in, since they index data_.
        updateHiddenPositions();
		notifyDataSetChanged();
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Le nombre d'éléments...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int getCount() {
        // Visible count: all rows minus the hidden ones.
        return data_.size() - hiddenPositions_.size();
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// Les informations d'un élément...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public NavigationArborescenceObject getItem(int position) {
        // Turns a visible position into a data index by stepping past each hidden index at or
        // below it, in ascending order, so later comparisons use the shifted value. Example: with
        // hidden {1, 3} and position 2, 1 <= 2 gives 3, then 3 <= 3 gives 4, so data_ row 4 is
        // returned.
        for (int offset : hiddenPositions_) {
            if (offset <= position)
                position = position + 1;
        }
		return data_.get(position);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// L'identifiant d'un élément...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public long getItemId(int position) {
		// The visible position serves as the id, not the data index.
		return position;
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// L'affichage d'un élément (ligne de la liste)...
	//
	// /////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder viewHolder = null;
		TextView txtDescriptionView;
		NavigationArborescenceObject navItem = getItem(position);
		
		// New rows are inflated and get a holder; reused rows still carry the previous row's
		// state, which the resets below undo.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.arborescence_item, null);
			txtDescriptionView = (TextView) rowView.findViewById(R.id.txtName);
			viewHolder.textView = txtDescriptionView;
			rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		String description = navItem.description();
		
		txtDescriptionView = viewHolder.textView;
		txtDescriptionView.setText(description);
		
		LinearLayout titreLayout = (LinearLayout) rowView.findViewById(R.id.titreLayout);
		ImageView fleche = (ImageView) rowView.findViewById(R.id.fleche);
        
        // Clears the depth color left by a previous row before the new one is applied.
        rowView.getBackground().clearColorFilter();
        
		ImageView itemDoneView = (ImageView) rowView.findViewById(R.id.itemDone);
		Pixel.setTint(itemDoneView, 0xFF00B100);
		itemDoneView.setVisibility(View.INVISIBLE);

		ImageView yaObservationView = (ImageView) rowView.findViewById(R.id.yaObservation);
		yaObservationView.setVisibility(View.INVISIBLE);
		
		TextView valeurView = (TextView) rowView.findViewById(R.id.valeur);
		valeurView.setVisibility(View.INVISIBLE);
		valeurView.setText(R.string.aucune_valeur);

		// Style par défaut de la ligne...
		txtDescriptionView.setTypeface(null, Typeface.NORMAL);
		valeurView.setTypeface(null, Typeface.NORMAL);
		
		txtDescriptionView.setTextColor(Color.WHITE);
		valeurView.setTextColor(Color.WHITE);

		LinearLayout.LayoutParams valeurLayoutParam = (LinearLayout.LayoutParams) valeurView.getLayoutParams();
		LinearLayout.LayoutParams titreLayoutParam = (LinearLayout.LayoutParams) titreLayout.getLayoutParams();
		Resources resources = parent.getContext().getResources();
		// Hidden values give their weight to the title, so the row's total weight is the same
		// either way.
		if (valeurDisplayed_)
		{
			valeurLayoutParam.weight = resources.getInteger(R.integer.layout_weight_valeur_view_arborescence);
			titreLayoutParam.weight = resources.getInteger(R.integer.layout_weight_titre_view_arborescence);
		}
		else
		{
			valeurLayoutParam.weight = 0;
			titreLayoutParam.weight =
				resources.getInteger(R.integer.layout_weight_valeur_view_arborescence) +
				resources.getInteger(R.integer.layout_weight_titre_view_arborescence);
		}

		valeurView.setLayoutParams(valeurLayoutParam);
		titreLayout.setLayoutParams(titreLayoutParam);

		// Set rows show the observation icon when the set's saisie has an observation, and may
		// show a done tick or a lock.
		if (navItem.type() == NavigationArborescenceObject.TYPE_ENSEMBLE)
		{
			SaisieRef saisieRef = new SaisieRef(activiteMemoriseeRef());
			if (saisieRef.load(navItem.id(), SaisieRef.TYPE_ENSEMBLE) &&
                saisieRef.yaObservation())
				yaObservationView.setVisibility(View.VISIBLE);
            
			// Gérer l'affichage des ensembles consignés...
			boolean permanente = activiteMemoriseeRef_.proprietes().permanente();
			boolean consignation = activiteMemoriseeRef_.proprietes().consignation();

            // Outside permanent and consignation modes, the tick means all saisies of the set are
            // done. Otherwise the tick is hidden and only a lock may show: closed when
            // isEnsembleConsigneTopBottom is positive, hollow when
            // isEnsembleOuElementConsigneBottomTop is positive or containsDescendantConsigne
            // holds.
            if (!permanente && !consignation) {
                if (activiteMemoriseeRef_.avancement(navItem.id()).allSaisiesDone())
                    itemDoneView.setVisibility(View.VISIBLE);
            }
            else
            {
            	itemDoneView.setVisibility(View.INVISIBLE);
            	if (consignation)
            	{
            		if (activiteMemoriseeRef_.isEnsembleConsigneTopBottom(navItem.id()) > 0)
            		{
            			itemDoneView.setImageBitmap(Pixel.assetToBitmap(parent.getContext(), "images/cadena_ferme.png"));
            			itemDoneView.setVisibility(View.VISIBLE);
            		}
            		else if (activiteMemoriseeRef_.isEnsembleOuElementConsigneBottomTop(navItem.id(), null) > 0)
            		{
            			itemDoneView.setImageBitmap(Pixel.assetToBitmap(parent.getContext(), "images/cadena_creux.png"));
            			itemDoneView.setVisibility(View.VISIBLE);
            		}
            		else if (activiteMemoriseeRef_.containsDescendantConsigne(navItem.id()))
            		{
            			itemDoneView.setImageBitmap(Pixel.assetToBitmap(parent.getContext(), "images/cadena_creux.png"));
            			itemDoneView.setVisibility(View.VISIBLE);
            		}
            	}
            }
		}
		else if (navItem.type() == NavigationArborescenceObject.TYPE_ELEMENT)
		{
			SaisieRef saisieRef = new SaisieRef(activiteMemoriseeRef_);
			boolean existSaisie = saisieRef.load(navItem.id(), SaisieRef.TYPE_ELEMENT);
			valeurView.setVisibility(View.VISIBLE);

			// Si c'est un élément qui vient d'être raffraichi...
			if (idElementCourant_ != null && navItem.id() == idElementCourant_)
			{
				txtDescriptionView.setTypeface(txtDescriptionView.getTypeface(), Typeface.BOLD);
				valeurView.setTypeface(valeurView.getTypeface(), Typeface.BOLD);
				
				txtDescriptionView.setTextColor(Color.YELLOW);
				valeurView.setTextColor(Color.YELLOW);
			}

			boolean consignee = false;
			boolean permanente = activiteMemoriseeRef_.proprietes().permanente();
			boolean consignation = activiteMemoriseeRef_.proprietes().consignation();

 			// With a saisie, the tick shows only outside permanent and consignation modes; a
 			// consigned saisie shows the closed lock, and an out-of-range value turns both the
 			// value text and the icon red.
 			if (existSaisie)
			{
				if (saisieRef.yaObservation())
					yaObservationView.setVisibility(View.VISIBLE);

				if (!permanente && !consignation)
					itemDoneView.setVisibility(View.VISIBLE);
				else
					itemDoneView.setVisibility(View.INVISIBLE);
				
				if (saisieRef.isConsignee())
				{
					consignee = true;
					itemDoneView.setImageBitmap(Pixel.assetToBitmap(parent.getContext(), "images/cadena_ferme.png"));
					itemDoneView.setVisibility(View.VISIBLE);
				}
				
				if (saisieRef.yaValeur())
				{
					valeurView.setText(saisieRef.formatedValeur(rowView.getContext()));
					if (saisieRef.isHorsGamme())
					{
						valeurView.setTextColor(Color.RED);
						Pixel.setTint(itemDoneView, Color.RED);
					}
				}
			}

			// A hollow lock marks an element that is not consigned itself but for which
			// isEnsembleOuElementConsigneBottomTop is positive; it is skipped when the closed lock
			// already shows.
			if (consignation && !consignee && activiteMemoriseeRef_.isEnsembleOuElementConsigneBottomTop(null, navItem.id()) > 0)
			{
				itemDoneView.setImageBitmap(Pixel.assetToBitmap(parent.getContext(), "images/cadena_creux.png"));
				itemDoneView.setVisibility(View.VISIBLE);
			}
			
		}
		
		// Only set rows show the arrow.
		if (navItem.type() == NavigationArborescenceObject.TYPE_ELEMENT)
			fleche.setVisibility(View.INVISIBLE);
		else
			fleche.setVisibility(View.VISIBLE);

		// Quel symbole et quelle couleur ?
		int index = 0;
		if (navItem.tag() == NavigationArborescenceObject.TAG_ASCENDANT)
		{
			// An ancestor's depth is its place in the ancestor list less one, floored at 0.
			// Example: ancestors [0, 5, 7] give set 5 depth 0 and set 7 depth 1.
			index = idEnsemblesAncetres_.indexOf(navItem.id());
			if (index > 0)
				index--;
			else
				index = 0;
			int couleur = Couleur.degrade(Configuration.COULEURS_NAVIGATION, index);
			rowView.getBackground().setColorFilter(couleur, PorterDuff.Mode.MULTIPLY);

			valeurView.setVisibility(View.INVISIBLE);
			fleche.setImageResource(R.drawable.fleche_blanche_bas);
		}
		else if (navItem.tag() == NavigationArborescenceObject.TAG_FRERE)
		{
			// Siblings sit one level deeper than the last ancestor, so three recorded ancestors
			// give depth 2; children use the full count, depth 3.
			if (idEnsemblesAncetres_.size() > 0)
				index = idEnsemblesAncetres_.size() - 1;
			int couleur = Couleur.degrade(Configuration.COULEURS_NAVIGATION, index);
			rowView.getBackground().setColorFilter(couleur, PorterDuff.Mode.MULTIPLY);
			
			valeurView.setVisibility(View.INVISIBLE);

			// The current set is listed among its siblings; it points down, and it is highlighted
			// only when no element is current.
			if (navItem.id() == ensembleCourant_)
			{
				// Cet ensemble a été sélectionné précédemment avec un nouvel élément.
				fleche.setImageResource(R.drawable.fleche_blanche_bas);

				// On le mets en caractères gras s'il n'y a pas de nouvel élément défini
				if (idElementCourant_ == null)
				{
					txtDescriptionView.setTypeface(txtDescriptionView.getTypeface(), Typeface.BOLD);
					valeurView.setTypeface(valeurView.getTypeface(), Typeface.BOLD);
					
					txtDescriptionView.setTextColor(Color.YELLOW);
					valeurView.setTextColor(Color.YELLOW);
				}
			}
			else
				fleche.setImageResource(R.drawable.fleche_blanche_haut);
		}
		else if (navItem.tag() == NavigationArborescenceObject.TAG_ENFANT)
		{
			index = idEnsemblesAncetres_.size();
			int couleur = Couleur.degrade(Configuration.COULEURS_NAVIGATION, index);
			rowView.getBackground().setColorFilter(couleur, PorterDuff.Mode.MULTIPLY);
			
			fleche.setImageResource(R.drawable.fleche_blanche_haut);
		}
		
		// Gestion de la décentralisation de l'arborescence...
		titreLayout.setPadding(Pixel.dpToPixel(parent.getContext(), 20 * index), 0, 0, 0);

		return rowView;
	}

	/**
	 * Recomputes the hidden rows without refetching, for when visibility changed but the rows did
	 * not.
	 */
	public void update()
	{
        updateHiddenPositions();
		this.notifyDataSetChanged();
	}
}
