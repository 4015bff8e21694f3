/*
 * Static helpers for reading and writing global boolean settings in the app's default
 * SharedPreferences.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesGlobales {

	protected final static String TRANSFERT_FIL_EAU = "transfert_fil_eau";
	public final static String DISLPAY_VALEUR_SAISIE_IN_ICONE = "display_valeur_saisie_in_icone";

	/**
	 * Reads any boolean preference and returns false when the key has never been set.
	 */
	public static boolean getBoolean(Context context, String key) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(key, false);
	}

	/**
	 * Unlike getBoolean, this setting defaults to true when it has never been stored.
	 */
	public static boolean transfertFilEau(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(TRANSFERT_FIL_EAU, true);
	}
	
	public static void setTransfertFilEau(Context context, boolean transfert) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(TRANSFERT_FIL_EAU, transfert);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
}
