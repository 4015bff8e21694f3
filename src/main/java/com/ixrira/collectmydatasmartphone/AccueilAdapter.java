/*
 * Backs a sectioned home list by keeping section headers and activity items in one flat list, in a
 * fixed order: memorised, permanent, planned, then new activities. Four end indexes mark where
 * each section stops, and every insert or removal shifts them so they stay in step with the list.
 * The type method uses these boundaries to find an item's section, and getView uses that section
 * to choose which value and icon widgets a row shows. Either constructor must run one of the init
 * methods first, which add the visible headers and set the starting boundaries.
 */
package com.ixrira.collectmydatasmartphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteEnCoursRef;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ActivitePermanenteRef;
import com.ixrira.noyau.Configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccueilAdapter extends BaseAdapter implements Serializable
{
/**
 * Headers and items live together in this list, and a row's position in it is its position in the
 * ListView.
 */
private ArrayList<AccueilObject> mData= new ArrayList<AccueilObject>();

/**
 * Keyed by the TYPE_HEADER_* constants; addItemInSection reads it again later, so it must keep all
 * four keys.
 */
private Map<Integer, Boolean> areSectionsVisible_;

/**
 * Each end index is exclusive: it points just past the last row of its section. With all four
 * sections shown and no items, the values are memorised 1, permanent 2, planned 3 and new 4.
 */
private int indexEndActiviteMemorisee_=0;
private int indexEndActivitePlanifiee_=0;
private int indexEndNouvelleActivite_=0;
private int indexEndActivitePermanente_=0;

/**
 * 
 * @param context
 * (on pourrait faire ce constructeur sans parametres car tout Fragment a acces a la methode getActivity())
 * 
 */
public AccueilAdapter(Context context)
{
	init(context);
}
/**
 * 
 * @param context
 * @param areSectionsVisible
 * <br>
 * ne determine que la visibilite des sections au depart.
 * <br>
 * la clef d'une valeur est le type de la section à laquelle on affecte une visibilite.
 */
public AccueilAdapter(Context context,Map<Integer, Boolean> areSectionsVisible)
{
	init(context,areSectionsVisible);
}

/**
 * Scans the whole list rather than only the memorised section, so it collects any
 * ActiviteMemoriseeRef item wherever it was added.
 */
public ArrayList<AccueilObject> objectsActivitesMemorisees()
{
	ArrayList<AccueilObject> alobject=new ArrayList<AccueilObject>();
	for(AccueilObject acObj : mData)
	{
		if(acObj.type()==AccueilObject.TYPE_ITEM&&acObj.activiteRef() instanceof ActiviteMemoriseeRef)
		{
			alobject.add(acObj);
		}
	}
	return alobject;
}

@SuppressWarnings("deprecation")
protected void init(Context context,Map<Integer, Boolean> areSectionsVisible)
{
	// Each get below unboxes a Boolean, so a missing key throws NullPointerException; the map
	// needs all four header types.
	areSectionsVisible_=areSectionsVisible;
	// initialisation des sections
	if(areSectionsVisible.get(AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES))
	{
		AccueilObject acobj=new AccueilObject(
				context.getString(R.string.accueil_activites_memorisees), AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES, 0.0);
		mData.add(acobj);
		// The end is taken just after the header is appended, so an empty section spans only its
		// header; for example, the memorised header sits at 0 and its end is 1.
		indexEndActiviteMemorisee_=this.getCount();
	}
	if(areSectionsVisible.get(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES))
	{
		AccueilObject acobj=new AccueilObject(
				context.getString(R.string.activites_permanentes), AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES, 0.0);
		mData.add(acobj);
		indexEndActivitePermanente_=this.getCount();
	}
	if(areSectionsVisible.get(AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES))
	{
		AccueilObject acobj=new AccueilObject(
				context.getString(R.string.accueil_activites_planifiees), AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES, 0.0);
		mData.add(acobj);
		indexEndActivitePlanifiee_=this.getCount();
	}
	if(areSectionsVisible.get(AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES))
	{
		AccueilObject acobj=new AccueilObject(
				context.getString(R.string.accueil_nouvelle_activite), AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES, 0.0);
		mData.add(acobj);
		indexEndNouvelleActivite_=this.getCount();
	}
	
	this.notifyDataSetChanged();
}
@SuppressLint("UseSparseArrays")
protected void init(Context context)
{
	// The default is to show all four sections.
	Map<Integer, Boolean> map=new HashMap<Integer, Boolean>();
	map.put(AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES, true);
	map.put(AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES, true);
	map.put(AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES, true);
	map.put(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES, true);
	init(context,map);
}
/**
 * 	ajoute un {@link AccueilObject} en fin de section.
 * @param oObj
 * @param TYPE type de la section. Le titre de section doit exister (si la section existe).
 */
public void addItemInSection(AccueilObject oObj,int TYPE)
{
	
	// The item goes at its section's end and every later boundary moves up by one. For example,
	// with ends 1, 2, 3, 4, adding a memorised item inserts it at index 1, and the ends become 2,
	// 3, 4, 5.
	if(TYPE==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES&&areSectionsVisible_.get(AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES))
	{
		mData.add(indexEndActiviteMemorisee_, oObj);
		indexEndActiviteMemorisee_++;
		indexEndActivitePermanente_++;
		indexEndActivitePlanifiee_++;
		indexEndNouvelleActivite_++;
	}
	else if(TYPE==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES&&areSectionsVisible_.get(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES))
	{
		mData.add(indexEndActivitePermanente_, oObj);
		indexEndActivitePermanente_++;
		indexEndActivitePlanifiee_++;
		indexEndNouvelleActivite_++;
	}
	else if(TYPE==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES&&areSectionsVisible_.get(AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES))
	{
		mData.add(indexEndActivitePlanifiee_, oObj);
		indexEndActivitePlanifiee_++;
		indexEndNouvelleActivite_++;
	}
	else if(TYPE==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES&&areSectionsVisible_.get(AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES))
	{
		mData.add(indexEndNouvelleActivite_, oObj);
		indexEndNouvelleActivite_++;
	}

	// If the section is hidden or TYPE matches no header, nothing is inserted, but the list is
	// still told to refresh.
	this.notifyDataSetChanged();
}

/**
 * 
 * @param oObj
 * @return le type de la section contenant l'objet AccueilObject
 * Si l'objet est au-dela de toutes les sections, retourne -1.
 */
public int type(AccueilObject oObj)
{
	// AccueilObject does not override equals, so indexOf finds this exact instance. The boundaries
	// are checked in list order, which means the first end greater than the index names the
	// section. A header sits inside its own range, so a header gets its own type.
	int iIndex=mData.indexOf(oObj);
	if(iIndex<indexEndActiviteMemorisee_)
	{
		return AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES;
	}
	else if(iIndex<indexEndActivitePermanente_)
	{
		return AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES;
	}
	else if(iIndex<indexEndActivitePlanifiee_)
	{
		return AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES;
	}
	else if(iIndex<indexEndNouvelleActivite_)
	{
		return AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES;
	}
	return -1;
}

public void removeItemsActivitesEnCours()
{
	ArrayList<AccueilObject> alARemover=new ArrayList<AccueilObject>();
	// Only the memorised section, from 0 up to its end, is searched for items that are in
	// progress.
	for(int iIndex=0;iIndex<indexEndActiviteMemorisee_;iIndex++)
	{
		AccueilObject acObj=mData.get(iIndex);
		if(acObj.type()==AccueilObject.TYPE_ITEM&&acObj.activiteRef() instanceof ActiviteEnCoursRef)
		{
			alARemover.add(acObj);
		}
	}
	// Matches are removed in a second pass so the indexes used while scanning do not shift. Each
	// removal lowers every boundary, because all sections lie at or after this one. This method
	// does not call notifyDataSetChanged itself.
	for(int iIndex=0;iIndex<alARemover.size();iIndex++)
	{
		AccueilObject oObject=alARemover.get(iIndex);
		mData.remove(oObject);
		indexEndActiviteMemorisee_--;
		indexEndActivitePermanente_--;
		indexEndActivitePlanifiee_--;
		indexEndNouvelleActivite_--;
	}
}
/**
 * 
 * @param sectionType
 * supprime tous les objets de la section donnee
 */
public void removeAllItemsInSection(int sectionType)
{
	ArrayList<AccueilObject> alARemover=new ArrayList<AccueilObject>();
	int iIndex=0;
	for(;iIndex<mData.size();iIndex++)
	{
		AccueilObject acObj=mData.get(iIndex);
		if(acObj.type()==AccueilObject.TYPE_ITEM)
		{
			// The strict lower bounds leave out the index equal to the previous section's end,
			// which is where this section's header sits. The TYPE_ITEM test also skips headers.
			if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES&&iIndex<indexEndActiviteMemorisee_)
			{
				alARemover.add(acObj);
			}
			else if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES&&iIndex>indexEndActiviteMemorisee_&&iIndex<indexEndActivitePermanente_)
			{
				alARemover.add(acObj);
			}
			else if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES&&iIndex>indexEndActivitePermanente_&&iIndex<indexEndActivitePlanifiee_)
			{
				alARemover.add(acObj);
			}
			else if(sectionType==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES&&iIndex>indexEndActivitePlanifiee_&&iIndex<indexEndNouvelleActivite_)
			{
				alARemover.add(acObj);
			}
		}
	}
	for(int iIndex0=0;iIndex0<alARemover.size();iIndex0++)
	{
		AccueilObject oObject=alARemover.get(iIndex0);
		mData.remove(oObject);
		// Only the removed section's boundary and the ones after it move down; earlier sections
		// keep their ends.
		if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES)
		{
			indexEndActiviteMemorisee_--;
			indexEndActivitePermanente_--;
			indexEndActivitePlanifiee_--;
			indexEndNouvelleActivite_--;
		}
		else if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES)
		{
			indexEndActivitePermanente_--;
			indexEndActivitePlanifiee_--;
			indexEndNouvelleActivite_--;
		}
		else if(sectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES)
		{
			indexEndActivitePlanifiee_--;
			indexEndNouvelleActivite_--;
		}
		else if(sectionType==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES)
		{
			indexEndNouvelleActivite_--;
		}
	}
	this.notifyDataSetChanged();
}


@Override
public int getItemViewType(int position)
{
	// The type value is used directly as the view type, so it must fall between 0 and
	// getViewTypeCount() minus 1.
	return mData.get(position).type();
}

@Override
public int getViewTypeCount()
{
	// One item type plus four header types, numbered 0 to 4.
	return 5;
}

@Override
public int getCount()
{
	return mData.size();
}

@Override
public AccueilObject getItem(int i)
{
	return mData.get(i);
}

@Override
public long getItemId(int i)
{
	// The id is just the position, so it changes whenever rows are inserted or removed above it.
	return i;
}

/**
 * Caches the child views of an inflated row so a recycled row skips findViewById. For header rows
 * only textView is set.
 */
public static class ViewHolder
{
	public TextView textView;
	public TextView txtValue;
	public ImageView calendarImageView;
	}

//Get a View that displays the data at the specified position
//in the data set.
@Override
public View getView(int position, View convertView, ViewGroup parent)
{
	ViewHolder holder;
	int type = getItemViewType(position);
	Context context=parent.getContext();
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	// The ListView recycles a row only into a position with the same view type, so a holder from
	// getTag always matches the layout chosen here.
	if (convertView == null)
	{
		holder = new ViewHolder();

		switch (type)
		{
		case AccueilObject.TYPE_ITEM:
			convertView = inflater.inflate(R.layout.row_item, null);
			holder.textView = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.calendarImageView= (ImageView) convertView.findViewById(R.id.calendrier);
			break;
		case AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES:
		case AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES:
		case AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES:
		case AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES:
			Log.i("INFLATER", (inflater==null)+"");
			convertView = inflater.inflate(R.layout.header_item, null);

			holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
			break;
		}
		convertView.setTag(holder);
	}
	else
	{
		holder = (ViewHolder) convertView.getTag();
	}
	// Because rows are recycled, each section branch sets the visibility of both txtValue and the
	// calendar icon, so a row never keeps state from an earlier use.
	if(type==AccueilObject.TYPE_ITEM)
	{
		AccueilObject oObj=mData.get(position);
		String name=mData.get(position).gettName();
		holder.textView.setText(name);
		int iSectionType;
		iSectionType = type(oObj);
		
		// The section comes from the row's position against the boundaries, not from its activity
		// type.
		if(iSectionType==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES)
		{
			holder.txtValue.setVisibility(View.GONE);
			holder.calendarImageView.setVisibility(View.GONE);
		}
		else if (iSectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES)
		{
			holder.txtValue.setVisibility(View.GONE);
			holder.calendarImageView.setVisibility(View.VISIBLE);
		}
		else if (iSectionType==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES)
		{
			holder.txtValue.setVisibility(View.VISIBLE);
			holder.calendarImageView.setVisibility(View.GONE);
			if(oObj.activiteRef() instanceof ActiviteMemoriseeRef)
			{
				ActiviteMemoriseeRef oActRef=(ActiviteMemoriseeRef)oObj.activiteRef();
				
				String sDisplay=oActRef.avancement()+"%";
				holder.txtValue.setText(sDisplay);
			}
			else if(oObj.activiteRef() instanceof ActiviteEnCoursRef)
			{
				ActiviteEnCoursRef acer = (ActiviteEnCoursRef)oObj.activiteRef();
				// The in-progress percentage is rounded down before display; for example, 42.7 is
				// shown as "42%".
				int pourcentage = (int)(Math.floor(acer.pourcentage()));
				String sDisplay=	String.valueOf(pourcentage)+"%";
				holder.txtValue.setText(sDisplay);
			}
		}
		else if(iSectionType==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES)
		{
			holder.txtValue.setVisibility(View.INVISIBLE);
			holder.calendarImageView.setVisibility(View.GONE);
			if(oObj.activiteRef() instanceof ActivitePermanenteRef)
			{
				String dossierRacine= Configuration.basesActivitesPermanentes(context);
				ActivitePermanenteRef oActP=(ActivitePermanenteRef)oObj.activiteRef();
				int pourcentageEner;
				// If a database file for this permanent activity exists under the configured root,
				// the value comes from an ActiviteMemoriseeRef built from that file. Otherwise the
				// activity's own percentage is rounded down.
				if(oActP.sqliteFileExists(dossierRacine))
				{
					ActiviteMemoriseeRef oActM=ActiviteMemoriseeRef.newInstance(oActP.sqliteFilePath(dossierRacine));
					pourcentageEner=oActM.avancement();
				}
				else
				{
					pourcentageEner=(int)Math.floor(oActP.pourcentage());
				}
				String sMessage=pourcentageEner+"%";
				holder.txtValue.setText(sMessage);
			}
		}
	}
	else if(type==AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES||type==AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES
			||type==AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES||type==AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES)
	{
		// A header row only shows the section title it was given in init.
		holder.textView.setText(mData.get(position).gettName());
		
	}
	return convertView;
}
}
