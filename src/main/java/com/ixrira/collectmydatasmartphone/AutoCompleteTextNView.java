package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Rect;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that always filters, so the whole list shows as soon as the field gets
 * focus, even when it is empty.
 */
public class AutoCompleteTextNView extends AutoCompleteTextView
{
    public AutoCompleteTextNView(Context context)
    {
        super(context);
    }

    @Override
    public boolean enoughToFilter()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE)
        {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
