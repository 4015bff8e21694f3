package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that sizes its height to the sum of all item heights, so it never needs to scroll. It
 * can optionally size its width to the widest item.
 */
public class ListViewMaxHeight extends ListView
{
	private int textPadding_ = 0;
	private boolean maxTextWidth_ = false;
	private boolean hasResized_ = false;

	public ListViewMaxHeight(Context context)
	{
		super(context);
	}


	public void setTextPadding(int padding)
	{
		textPadding_ = padding;
	}

	public int textPadding()
	{
		return textPadding_;
	}

	public void setMaxTextWidth(boolean value)
	{
		maxTextWidth_ = value;
	}

	public boolean maxTextWidth()
	{
		return maxTextWidth_;
	}

	public void resize()
	{
		ListAdapter adapter = getAdapter();
		Log.i("ListView", "resize()");
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null && adapter != null)
		{
			int totalHeight = 0;
			int width = getWidth();
			// The view's minimum width is the floor for the computed width.
			int maxTextWidth = getMinimumWidth();
			// Spécifie que nous acceptons n'importe quelle hauteur pour la View
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < adapter.getCount(); i++)
			{
				View item = adapter.getView(i, null, this);
				// Très important sinon si on n'appel pas measure(), mesuredHeight vaut 0
				item.measure(widthMeasureSpec, heightMeasureSpec);
				// Le layout doit exister après le measure() !
				totalHeight += item.getMeasuredHeight();
				// Quelle est la largeur maximale ?
				int itemWidth = item.getMeasuredWidth();
				if (itemWidth > maxTextWidth)
					maxTextWidth = itemWidth;
			}
			// Redimensionner la largeur de la liste pour la largeur de la plus grande phrase
			// Ou si on n'a pas besoin de maxTextWidth, la largeur du parent
			if (maxTextWidth_)
				params.width = maxTextWidth + 2 * textPadding_;
			// There are n-1 dividers between n items. For example, 3 items of 40 px with 2 px
			// dividers give 124.
			params.height = totalHeight + getDividerHeight() * Math.max(0, adapter.getCount() - 1);
			setLayoutParams(params);
		}
	}

	/**
	 * OnDraw est appelé à chaque fois qu'il y a un événement à dessiner (à planifier).
	 * L'événement peut venir de loin (par exemple d'un appui sur une autre View). On peut
	 * donc s'assurer que le redimentionnement d'éléments ne se fera que si ceux-ci sont définitivement
	 * acquis.
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		Log.i("ListView", "OnDraw");
		// Resizes only on the first draw, when getWidth() is known. Later adapter changes need an
		// explicit resize().
		if (!hasResized_)
		{
			Log.i("ListView", "OnDraw,resize");
			resize();
			hasResized_ = true;
		}
		super.onDraw(canvas);
	}

}
