/*
 * Lists the entries of dir_ that Fichier.listDirContents keeps for the digits_digits pattern and
 * returns them as full paths, e.g. "12_3" under "/bases" gives "/bases/12_3".
 */
package com.ixrira.noyau;

import java.util.ArrayList;

public class ListActivitesMemoriseesPath {
    private String dir_;
    
    ListActivitesMemoriseesPath(String dir) {
        dir_ = dir;
    }
    
    public ArrayList<String> get() {
        ArrayList<String> chemins = new ArrayList<String>();
        
        String[] dirs = Fichier.listDirContents(dir_, "\\d+_\\d+$");//répertoires de la forme <id_activite>_<numero_activite>
        
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            chemins.add(dir_ + "/" + dir);
        }
        
        return chemins;
    }
}
