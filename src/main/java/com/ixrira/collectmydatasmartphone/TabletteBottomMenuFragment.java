/*
 * Base fragment that inflates a bottom menu layout whose resource id arrives through its arguments
 * under ARG_RES_ID; subclasses reuse this key to pass their own layout.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabletteBottomMenuFragment
                    extends Fragment
{

    protected static final String ARG_RES_ID = "resId";
    protected int           resId_;

    public static TabletteBottomMenuFragment newInstance(int resId)
    {
        TabletteBottomMenuFragment fragment = new TabletteBottomMenuFragment();

        // L'identifiant du layout du menu est transmis par les arguments du fragment
        Bundle args = new Bundle();
        args.putInt( ARG_RES_ID, resId);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        // Without arguments, resId_ stays 0 and onCreateView has no layout id to inflate.
        if ( getArguments() != null)
        {
            resId_ = getArguments().getInt( ARG_RES_ID);
        }
        // L'instance du fragment est conservée lors d'une recréation de l'activité
        setRetainInstance( true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate( resId_, container, false);
    }
}
