package com.ixrira.collectmydatasmartphone;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Every item keeps its label and its place, whatever the number of items.
 */
public class BottomNavigationViewHelper
{
    public static void removeShiftMode(BottomNavigationView view)
    {
        view.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
