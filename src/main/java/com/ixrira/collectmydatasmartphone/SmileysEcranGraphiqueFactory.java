/*
 * Builds the state-choice view for one activity item, or returns null when none fits. The item
 * must be an element whose reference type is simple or multiple state, and its states come from
 * splitting the reference's comma-separated list. A simple state with a vertical or horizontal
 * smiley icon gets the matching smiley subclass, fed with image assets and the on/off checkbox
 * images. A simple state with an icon type of 1000 or more, or a multiple state with a checkbox
 * icon type, gets SmileysEcranGraphiqueViewV2, which builds its own asset lists from the type.
 * Callers must handle the null result.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;

import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.IconeEcran;
import com.ixrira.noyau.OrganisationActivite;

import java.util.ArrayList;

//=================================================================================================
//=================================================================================================
public class SmileysEcranGraphiqueFactory {

    //----------------------------------------------------------------------------------------------
    public static SmileysEcranGraphiqueView create(Context context,OrganisationActivite organisationActivite) {
        // Stays null for a non-element item, for other element types, and for icon types no branch
        // handles.
        SmileysEcranGraphiqueView smileysEcranGraphiqueView=null;
        if (organisationActivite.isElement() ) {
            ElementRef elementRef=new ElementRef(organisationActivite.activite(),organisationActivite.idElement());
            //--- type 1 : état simple, type 2 : état multiple
            if ((elementRef.type()==ElementRef.TYPE_ETAT) || (elementRef.type()==ElementRef.TYPE_ETAT_MULTIPLE)) {
                // A multiple-state element only ever reaches the checkbox-type branch below.
                boolean estEtat=(elementRef.type()==ElementRef.TYPE_ETAT);
                ArrayList<String> etats= Chaine.fieldsArray(",",elementRef.etats());
                IconeEcran iconeEcran=new IconeEcran(organisationActivite.icone());
                if (estEtat) {
                    if ((iconeEcran.type_==IconeEcran.TYPE_ICONE_SMILEY_VERTICAL)||(iconeEcran.type_==IconeEcran.TYPE_ICONE_SMILEY_HORIZONTAL)) {
                        // The image count follows the state count. Two states give the ok and ko
                        // images, three or more add a third, and fewer than two give an empty
                        // list, so no image views are created.
                        ArrayList<String> imagesAssets = SmileysEcranGraphiqueView.imageAssets(iconeEcran.type_, etats.size());
                        if (iconeEcran.type_==IconeEcran.TYPE_ICONE_SMILEY_VERTICAL) {
                            smileysEcranGraphiqueView=new SmileysVerticauxEcranGraphiqueView(context,iconeEcran.texte_,imagesAssets,etats,checkBoxesOnOff(),organisationActivite);
                        } else if (iconeEcran.type_==IconeEcran.TYPE_ICONE_SMILEY_HORIZONTAL)  {
                            smileysEcranGraphiqueView=new SmileysHorizontauxEcranGraphiqueView(context,iconeEcran.texte_,imagesAssets,etats,checkBoxesOnOff(),organisationActivite);
                        }
                    } else if (iconeEcran.type_>=1000) {
                        // No asset lists are passed here because V2 derives them from the icon
                        // type itself.
                        smileysEcranGraphiqueView=new SmileysEcranGraphiqueViewV2(context,iconeEcran.type_,iconeEcran.texte_,etats,organisationActivite);
                    }
                } else if ((iconeEcran.type_==IconeEcran.TYPE_ICONE_COCHE_HORIZONTAL)||(iconeEcran.type_==IconeEcran.TYPE_ICONE_COCHE_VERTICAL)) {
                    smileysEcranGraphiqueView=new SmileysEcranGraphiqueViewV2(context,iconeEcran.type_,iconeEcran.texte_,etats,organisationActivite);
                }
            }
        }
        return smileysEcranGraphiqueView;
    }

    //----------------------------------------------------------------------------------------------
    public static ArrayList<String> checkBoxesOnOff() {
        // Index 0 is the "on" image and index 1 the "off" image; updateCheckBox in the base view
        // picks by that order. A new list is built on each call.
        ArrayList<String> images=new ArrayList<String>();
        images.add("images/checkbox_on.png");
        images.add("images/checkbox_off.png");
        return images;
    }

}
//=================================================================================================
//=================================================================================================
