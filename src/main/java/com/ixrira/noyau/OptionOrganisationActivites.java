/*
 * Reads the options that arrange activities from a JSON string: an integer format and an optional
 * conditional display block. That block holds a flag, a target id and an optional condition. The
 * nested classes read their own JSON objects through the outer class's private static helpers.
 * Absent, null or unreadable keys give fixed defaults: false, "", -1 for longs, 0 for ints and
 * null for objects. A null object leaves the matching field null, which yaAffichageConditionnel
 * and yaCondition report.
 */
package com.ixrira.noyau;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionOrganisationActivites implements Serializable {
	public final static String FORMAT = "format";
	public final static String AFFICHAGE_CONDITIONNEL = "affichage_conditionnel";

	/**
	 * Built from the "condition" object, using key names defined in AffichageConditionnel; id_ is
	 * -1 when the key is absent.
	 */
	public static class Condition implements Serializable {
		private boolean estElement_;
		private long id_;
		private String type_;
		private String verbe_;
		private String complementObjet_;
		
		public Condition(JSONObject jsonObject) {
			estElement_ = getBoolean(jsonObject, AffichageConditionnel.EST_ELEMENT);
			id_ = getLong(jsonObject, AffichageConditionnel.ID);
			type_ = getString(jsonObject, AffichageConditionnel.TYPE);
			verbe_ = getString(jsonObject, AffichageConditionnel.VERBE);
			complementObjet_ = getString(jsonObject, AffichageConditionnel.OBJET);
		}
		
		public boolean estElement() { return estElement_; }
		public long id() { return id_; }
		public String type() { return type_; }
		public String verbe() { return verbe_; }
		public String complementObjet() { return complementObjet_; }
	}

	/**
	 * This file's parsing reads only the keys EST_ELEMENT, CIBLE_ID, CONDITION, ID, TYPE, VERBE
	 * and OBJET. The other constants are not used in it.
	 */
	public static class AffichageConditionnel implements Serializable {
		public final static String EST_ELEMENT = "est_element";
		public final static String CIBLE_ID = "cible_id";
		public final static String ID = "id";
		public final static String TYPE = "type";
		public final static String VERBE = "verbe";
		public final static String OBJET = "objet";
		
		public final static String CONDITION = "condition";
		public final static String ENSEMBLE_TYPE = "ensemble";
		public final static String ET = "et";
		public final static String OU = "ou";
		public final static String NON = "non";
		
		public final static String VERBE_EGAL_A = "egal_a";
		public final static String VERBE_CONTIENT = "contient";
		public final static String VERBE_INFERIEUR_A = "inferieur_a";
		public final static String VERBE_SUPERIEUR_A = "superieur_a";
		public final static String VERBE_CONFORME = "conforme";
		public final static String VERBE_NON_CONFORME = "non_conforme";
		public final static String VERBE_INDEX_ETAT = "index_etat";
		public final static String VERBE_SAISI = "saisi";
		public final static String VERBE_SAISI_ENTIEREMENT = "saisi_entierement";		
		
		public final static String ELEMENT_TYPE_VALEUR = "valeur";
		public final static String ELEMENT_TYPE_ETAT = "etat";
		public final static String ELEMENT_TYPE_ETAT_MULTIPLE = "etat_multiple";
		public final static String ELEMENT_TYPE_AUTRE = "autre";
		public final static String ELEMENT_TYPE_TEXTE = "texte";
		
		private boolean estElement_;
		private long cibleId_;
		private Condition condition_ = null;
		
		public AffichageConditionnel(JSONObject jsonObject) {
			estElement_ = getBoolean(jsonObject, EST_ELEMENT);
			cibleId_ = getLong(jsonObject, CIBLE_ID);
			JSONObject conditionJson = getJsonObject(jsonObject, CONDITION);
			// condition_ stays null when the key is absent, is JSON null, or is not an object.
			if (conditionJson != null)	condition_ = new Condition(conditionJson);
		}
		
		public boolean estElement() { return estElement_; }
		public long cibleId() { return cibleId_; }
		public boolean yaCondition() { return condition_ != null; }
		public Condition condition() { return condition_; }
	}

	/**
	 * format_ defaults to FORMAT_PAYSAGE (0), and getInteger also returns 0 for an absent key, so
	 * a missing format means paysage. The value is not range-checked: a stored 5 stays 5.
	 */
	public final static int FORMAT_PAYSAGE = 0;
	public final static int FORMAT_PORTRAIT = 1;
	
	protected AffichageConditionnel affichageConditionnel_ = null;
	protected int format_ = FORMAT_PAYSAGE;
	
	/**
	 * Unlike the other helpers, this one is an instance method, and only the outer constructor
	 * uses it.
	 */
	protected int getInteger(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key))	return 0;
		try {
			return jsonObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	private static String getString(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key))	return "";
		try {
			return jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private static boolean getBoolean(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key))	return false;
		try {
			return jsonObject.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private static JSONObject getJsonObject(JSONObject jsonObject, String key) {
		if (jsonObject.isNull(key))	return null;
		try {
			return jsonObject.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static long getLong(JSONObject jsonObject, String key) {
		// -1 marks an absent id, so a stored id of -1 cannot be told apart from a missing one.
		if (jsonObject.isNull(key))	return -1;
		try {
			return jsonObject.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public OptionOrganisationActivites(String optionsJSON) {
		// An empty string or malformed JSON, caught below, leaves format paysage and no
		// conditional display.
		if (!optionsJSON.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(optionsJSON);
				format_ = getInteger(jsonObject, FORMAT);
				JSONObject affichageConditionnelObjet = getJsonObject(jsonObject, AFFICHAGE_CONDITIONNEL);
				if (affichageConditionnelObjet != null)	affichageConditionnel_ = new AffichageConditionnel(affichageConditionnelObjet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int format() { return format_; }
	public boolean yaAffichageConditionnel() { return affichageConditionnel_ != null; }
	/**
	 * Package-private accessor; returns null when yaAffichageConditionnel is false.
	 */
	AffichageConditionnel affichageConditionnel() { return affichageConditionnel_; }
}
