/*
 * Turns each memorized-activity subdirectory of dir_ into an ActiviteMemoriseeRef, drops paths for
 * which newInstance returns null, then sorts by name, sorts newest entry first, or keeps listing
 * order.
 */
package com.ixrira.noyau;

import java.util.ArrayList;
import java.util.Collections;

public class ListActivitesMemorisees {
    public static final int SORT_NONE = 0;
    public static final int SORT_NAME_ASC = 1;
    public static final int SORT_DATE_DERNIERE_SAISIE_DESC = 2;
    
    private String dir_;
    
    public ListActivitesMemorisees(String dir) {
        dir_ = dir;
    }
    
    public ArrayList<ActiviteMemoriseeRef> get(int sort_by) {
        ArrayList<String> chemins = new ListActivitesMemoriseesPath(dir_).get();
        ArrayList<ActiviteMemoriseeRef> refs = new ArrayList<ActiviteMemoriseeRef>();
        
        for (String chemin: chemins) {
            ActiviteMemoriseeRef ref = ActiviteMemoriseeRef.newInstance(chemin);
            if (ref != null) {      //répertoires de la forme <id_activite>_<numero_activite>
                refs.add(ref);
            }
        }
        
        // Sorting by date ascending and then reversing puts the latest entry first. SORT_NONE or
        // any unknown value keeps the order from the directory listing.
        if (sort_by == SORT_DATE_DERNIERE_SAISIE_DESC) {
            Collections.sort(refs, ActiviteMemoriseeRef.DateDerniereSaisieComparator);
            Collections.reverse(refs);
        } else if (sort_by == SORT_NAME_ASC) {
            Collections.sort(refs, ActiviteMemoriseeRef.NomComparator);
        }
        
        return refs;
    }
}
