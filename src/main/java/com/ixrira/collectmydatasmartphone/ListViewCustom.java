/*
 * A vertical LinearLayout builds one child view per adapter item, without recycling, and reports
 * clicks by position to a single listener. setAdapter stores the adapter and calls update, which
 * clears the children and asks the adapter again for every view, so update needs an adapter set
 * first.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class ListViewCustom extends LinearLayout
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}
	private Adapter adapter_ = null;
	private OnItemClickListener onItemClickListener_ = null;

	public ListViewCustom(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		onItemClickListener_ = listener;
	}

	/**
	 * Initialise la liste des éléments de la liste. Appelle update.
	 * @param adapter
	 */
	public void setAdapter(Adapter adapter)
	{
		Log.i("LVCustom", "setAdapter()");
		adapter_ = adapter;
		update();
	}

	public void update()
	{
		removeAllViews();
		for(int position = 0; position < adapter_.getCount(); position++)
		{
			// With no convertView given, the adapter builds a new view for every position on each
			// update.
			View v = adapter_.getView(position, null ,null);
			addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Log.i("LVCustom", "position = "+position);
			// Attention c'est très important que ce soit une variable locale à l'intérieur de la boucle
			final int positionFinal = position;
			v.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener is read at click time, so one set after update still receives
					// the clicks.
					if(onItemClickListener_ != null)
					{
						onItemClickListener_.onItemClick(positionFinal);
					}
				}
			});
		}
	}
}
