/*
 * Turns the entry fragment's navigation requests into EventBus events, posting them instead of
 * showing screens itself. Each factory method stores one reference in the arguments under its own
 * key, "elementRef" or "ensembleRef". showInstructions later reads those keys back to decide which
 * instructions event to post.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.Bundle;

import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.EnsembleRef;

import org.greenrobot.eventbus.EventBus;

public class TabletteSaisieFragment extends SaisieFragment
{
    public TabletteSaisieFragment()
    {   
    }
    
    /**
     * Stores only the element key, so showInstructions takes its element branch for this fragment.
     */
    public static TabletteSaisieFragment newInstance(ElementRef elementRef)
    {
        TabletteSaisieFragment fragment = new TabletteSaisieFragment();
            
        Bundle args = new Bundle();
        args.putSerializable("elementRef",elementRef);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Stores only the set key; the element key stays absent, so showInstructions falls through to
     * its set branch.
     */
    public static TabletteSaisieFragment newInstance(EnsembleRef ensembleRef)
    {
        TabletteSaisieFragment fragment = new TabletteSaisieFragment();
            
        Bundle args = new Bundle();
        args.putSerializable("ensembleRef",ensembleRef);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    protected void showInstructions()
    {
        ElementRef elementRef = null;
        EnsembleRef ensembleRef = null;
        Bundle args = getArguments();
    
        // Without arguments both references stay null and nothing is posted.
        if(args!=null)
        {
            elementRef = (ElementRef)args.getSerializable("elementRef");
            ensembleRef = (EnsembleRef)args.getSerializable("ensembleRef");
        }   
        
        // The element reference is checked first, so if both keys were present only the element
        // instructions event would be posted.
        if(elementRef!=null)
        {
            EventBus.getDefault().post(new TabletteEvenement.ShowInstructionsElement(elementRef_));
        }
        else if(ensembleRef!=null)
        {
            EventBus.getDefault().post(new TabletteEvenement.ShowInstructionsEnsemble(ensembleRef_));
        }
    }
    
    @Override
    protected void showEnsemble(EnsembleRef ensembleRef)
    {
        // Only the set's id is sent, not the whole reference.
        EventBus.getDefault().post(new TabletteEvenement.ShowEnsemble(ensembleRef.id()));

    }
    
    @Override
    protected void showElement(ElementRef elementRef)
    {
        EventBus.getDefault().post(new TabletteEvenement.ShowSaisie(elementRef,false));
    }
}
