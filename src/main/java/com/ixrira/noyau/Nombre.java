/*
 * Small number helpers: fixed-precision and zero-padded formatting, and parsing from strings,
 * where the single-value parsers return null instead of throwing.
 */
package com.ixrira.noyau;

import java.util.ArrayList;
import java.util.Locale;

public class Nombre {
    public static String toStringPrecision(double valeur, int precision) {
        // Locale.US keeps '.' as the decimal mark: (3.14159, 2) gives "3.14".
        return String.format(Locale.US, "%."+precision+"f", valeur);
    }

    public static String zeroPadding(int nombreDeDigit, long valeur){
       // zeroPadding(5, 42) gives "00042". A value longer than the width is not cut.
       return String.format("%0"+nombreDeDigit+"d", valeur);
    }
    
    public static ArrayList<Long> toLongArrayList(String[] chaines) {
        ArrayList<Long> longs = new ArrayList<Long>();
        
        for (int i = 0; i < chaines.length; i++) {
            String chaine = chaines[i];
            // Empty strings are skipped; any other string that is not a long throws
            // NumberFormatException.
            if (!chaine.equals("")) {
                longs.add(Long.parseLong(chaine));
            }
        }
        
        return longs;
    }
    
    public static Double toDouble(String valeur) {
        try {
            return Double.parseDouble(valeur);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Callers must check for null, which here means the text was not a number.
            return null;
        }
    }
    
    public static Integer toInteger(String valeur) {
        try {
            return Integer.parseInt(valeur);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
