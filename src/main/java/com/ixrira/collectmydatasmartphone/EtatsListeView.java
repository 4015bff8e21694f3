/*
 * Presents a list of states as a selectable list, in single or multiple choice mode, and keeps its
 * own sorted set of selected positions in step with the ListView's checked state. States and shown
 * labels are parallel arrays: labels feed the adapter, and states are used when reading or writing
 * selections as comma-joined strings. While nothing is selected, hinted positions get a light-grey
 * background. Clicks can be routed through a confirmation callback, and unchecking can be
 * forbidden so that a selection can never be emptied.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.Pixel;
import com.ixrira.noyau.Saut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class EtatsListeView extends ListViewMaxHeight
{
	/**
	 * Parallel to the adapter's items; index i in the list is the state etats_[i].
	 */
	private String[] etats_;
	private TreeSet<Integer> indexSelected_;
	private TreeSet<Integer> indexHinted_=new TreeSet<Integer>();
	private int primaryColor_,couleurHint_;
	private ArrayAdapter<String>adapter;
	private boolean choixMultiple_,etatVidePossible_ = true;


	/**
	 * When set, a click does not change the selection itself; the change happens only if the
	 * implementation calls setItemChecked.
	 */
	public static interface ConfirmationChangementEtat
	{
		void perform(int position, boolean checked);
	}
	private ConfirmationChangementEtat confirmationChangementEtat_=null;

	/**
	 * Keeps only jumps that have a target or a non-empty state, so a jump with a target and no
	 * state shows an empty row. Labels and states are the same strings.
	 */
	public EtatsListeView(Context context, Saut.Liste sautListe)
	{
		super(context);
		ArrayList<String> etats=new ArrayList<String>();
		for(int i= 0;i<sautListe.size();i++)
		{
			Saut saut=sautListe.get(i);
			String etatSaut=saut.etat()!=null ? saut.etat() : "";
			Long cible=saut.cible();
			if(cible!=null || !etatSaut.equals(""))
				etats.add(etatSaut);
		}
		init(context,etats.toArray(new String[etats.size()]),false);
	}
	public EtatsListeView(Context context,String etats,String items,boolean choixMultiple)
	{
		super(context);
		init(context,Chaine.fields(",",etats),Chaine.fields(",",items),choixMultiple);
	}
	public EtatsListeView(Context context,String etats,boolean choixMultiple)
	{
		super(context);
		init(context,Chaine.fields(",",etats),choixMultiple);
	}
	public void setConfirmationChangementEtat(ConfirmationChangementEtat confirmationChangementEtat)
	{
		confirmationChangementEtat_=confirmationChangementEtat;
	}
	public void setEtatVidePossible(boolean etatVidePossible)
	{
		etatVidePossible_=etatVidePossible;
	}
	private void init(Context context,String[] items,boolean choixMultiple)
	{
		init(context,items,items,choixMultiple);
	}
	/**
	 * Rows are coloured by getView on each redraw, which is why every selection change calls
	 * notifyDataSetChanged.
	 */
	private void init(Context context,String[] etats,String[] items,boolean choixMultiple)
	{
		this.setMinimumWidth(Pixel.dpToPixel(context,200));
		this.setTextPadding(Pixel.dpToPixel(context,25));
		this.setMaxTextWidth(true);
		couleurHint_=ContextCompat.getColor(context,R.color.couleurGrisClair);
		primaryColor_= ContextCompat.getColor(context,R.color.colorPrimary);
		this.setDivider(new ColorDrawable(primaryColor_));
		this.setDividerHeight(Pixel.dpToPixel(context,2));
		choixMultiple_=choixMultiple;
		indexSelected_=new TreeSet<Integer>();
		etats_=etats;
		adapter=new ArrayAdapter<String>(context,R.layout.etats_list_item,R.id.textEtatsList,items)
		{
			private void setTextColor(TextView tv,int index)
			{
				if(indexSelected_.contains(index))
				{
					tv.setBackgroundColor(primaryColor_);
					tv.setTextColor(Color.WHITE);
				}
				else
				{
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
				}
			}
			@Override
			public View getView(final int position, final View convertView, ViewGroup parent)
			{
				View view=super.getView(position,convertView,parent);
				final TextView tv=(TextView)view.findViewById(R.id.textEtatsList);
				// hinted states are only highlighted while nothing is selected
				if(indexSelected_.size()==0)
				{
					if(isEtatInHint(position))
					{
						tv.setBackgroundColor(couleurHint_);
						tv.setTextColor(Color.BLACK);
					}
					else
						setTextColor(tv,position);
				}
				else
					setTextColor(tv,position);
				return view;
			}
		};
		this.setAdapter(adapter);
		this.setChoiceMode(choixMultiple_ ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		this.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id)
			{
				boolean checked=indexSelected_.contains(position);
				// Checking is always allowed; unchecking goes ahead only when an empty state is
				// permitted, even in multiple mode where other items would stay selected.
				if(!checked || etatVidePossible_)
				{
					if(confirmationChangementEtat_==null)
						setItemChecked(position, !checked);
					else
						confirmationChangementEtat_.perform(position, !checked);
				}
			}
		});
	}
	/**
	 * Only adds checks and never clears earlier ones. Names that are not in etats_ are ignored; a
	 * duplicated state resolves to its first index, and in single mode the last matching name
	 * wins.
	 */
	public void selectEtats(String etatsString)
	{
		String[] etats=Chaine.fields(",",etatsString);
		for(int i=0;i<etats.length;i++)
		{
			String etat=etats[i];
			int indexEtat=Arrays.asList(etats_).indexOf(etat);
			if(indexEtat>=0)
				setItemChecked(indexEtat,true);
		}
	}
	/**
	 * Replaces the previous hints; unknown names are dropped.
	 */
	public void setEtatsHint(String etatsString)
	{
		String[] etats=Chaine.fields(",",etatsString);
		indexHinted_.clear();
		for(int i=0;i<etats.length;i++)
		{
			String etat=etats[i];
			int indexEtat=Arrays.asList(etats_).indexOf(etat);
			if(indexEtat>=0)
				indexHinted_.add(indexEtat);
		}
		adapter.notifyDataSetChanged();
	}
	private boolean isEtatInHint(int index)
	{
		return indexHinted_.contains(index);
	}
	/**
	 * TreeSet iteration is ascending, so the result follows list order and not click order.
	 * Example: etats_ a,b,c with positions 2 then 0 selected gives "a,c"; with nothing selected it
	 * gives "".
	 */
	public String etatsSelected()
	{
		String etatsString="";
		boolean first=true;
		for(int index : indexSelected_)
		{
			String etat=etats_[index];
			if(first)
				first=false;
			else
				etatsString+=",";
			etatsString+=etat;
		}
		return etatsString;
	}
	/**
	 * In single mode the set is cleared before adding, so it holds at most one position, matching
	 * the ListView's own single choice.
	 */
	@Override
	public void setItemChecked(int position,boolean value)
	{
		if(value)
		{
			if(!choixMultiple_)indexSelected_.clear();
			indexSelected_.add(position);
		}
		else
			indexSelected_.remove(position);
		super.setItemChecked(position,value);
		adapter.notifyDataSetChanged();
	}
}
