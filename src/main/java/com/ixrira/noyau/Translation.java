/*
 * Maps the two exact French lockout states to localized resource strings; any other valeur returns
 * defaultValeur unchanged.
 */
package com.ixrira.noyau;

import android.content.Context;

public class Translation {

    public static String lockoutTranslate(Context context, String valeur, String defaultValeur) {

        String w = defaultValeur;

        if (valeur.equals("Consigné") ) {
            w = context.getString(R.string.locked_out_value);
        } else if(valeur.equals("Déconsigné") ) {
            w = context.getString(R.string.unlocked_value);
        }

        return w;
    }
}
