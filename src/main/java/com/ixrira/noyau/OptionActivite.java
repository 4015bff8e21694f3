/*
 * Reads an activity's options from a JSON string once, in the constructor, into boolean flags and
 * popup texts exposed by accessors. Each value is read by key through getBoolean or getString. A
 * missing or unreadable key leaves false or "". An empty string skips parsing, so every value
 * keeps its default.
 */
package com.ixrira.noyau;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionActivite implements Serializable {
	/**
	 * JSON keys read by the constructor, one per field below.
	 */
	public final static String OPTION_ACTIVITE_PERMANENTE = "permanente";
	public final static String OPTION_ACTIVITE_CONSIGNATION = "consignation";
	public final static String OPTION_ACTIVITE_AVEC_VALEURS_NON_CONFORMES = "avec_valeurs_non_conformes";
	public final static String OPTION_ACTIVITE_INSPECTION = "inspection";
	public final static String OPTION_ACTIVITE_STOCKAGE = "stockage";
	public final static String OPTION_ACTIVITE_RECHERCHER_PAR_RFID = "recherche_par_rfid";
	public final static String OPTION_ACTIVITE_ALERTE_PAR_MAIL = "alerte_par_mail";
	public final static String OPTION_ACTIVITE_RECHERCHER_PAR_CODE_BARRE = "recherche_par_code_barre";
	public final static String OPTION_ACTIVITE_AFFICHAGE_VALEURS_PRECEDENTES = "affichage_valeurs_precedentes";
	public final static String OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_ELECTRIQUE = "texte_consignation_electrique";
	public final static String OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_HYDRAULIQUE = "texte_consignation_hydraulique";
	public final static String OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_MECANIQUE = "texte_consignation_mecanique";
	public final static String OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_PNEUMATIQUE = "texte_consignation_pneumatique";

	protected boolean permanente_ = false;
	protected boolean consignation_ = false;
	protected boolean avecValeursNonConformes_ = false;
	protected boolean inspection_ = false;
	protected boolean stockage_ = false;
	protected boolean rechercheParRFID_ = false;
	protected boolean rechercherParCodeBarre_ = false;
	protected boolean alerteParMail_ = false;
	protected boolean valeurs_precedentes_ = false;	
	protected String textePopupConsignationElectrique_ = "";
	protected String textePopupConsignationHydraulique_ = "";	
	protected String textePopupConsignationMecanique_ = "";	
	protected String textePopupConsignationPneumatique_ = "";	
	/**
	 * Set only by the constructor and needed by getBoolean and getString. Being transient, it is
	 * not serialized: the parsed fields carry the values, and this comes back null after
	 * deserialization.
	 */
	private transient JSONObject jsonObject_ = null;
	
	protected boolean getBoolean(String key) {
		// isNull is true both for an absent key and for a JSON null, so either yields false. If
		// getBoolean cannot read the value as a boolean, the catch also gives false.
		if (jsonObject_.isNull(key))	return false;
		try {
			return jsonObject_.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	protected String getString(String key) {
		// An absent key or JSON null gives "", as does a value that getString rejects.
		if (jsonObject_.isNull(key))	return "";
		try {
			return jsonObject_.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public OptionActivite(String optionsJSON) {
		// An empty string leaves all defaults in place; a null string throws NullPointerException
		// here.
		if (!optionsJSON.equals("")) {
			try {
				// Malformed JSON throws here before any field is set, so all defaults remain.
				// After this line each helper catches its own errors, so one bad key does not stop
				// the keys read after it.
				jsonObject_ = new JSONObject(optionsJSON);
				permanente_ = getBoolean(OPTION_ACTIVITE_PERMANENTE);
				consignation_ = getBoolean(OPTION_ACTIVITE_CONSIGNATION);
				avecValeursNonConformes_ = getBoolean(OPTION_ACTIVITE_AVEC_VALEURS_NON_CONFORMES);
				inspection_ = getBoolean(OPTION_ACTIVITE_INSPECTION);
				stockage_ = getBoolean(OPTION_ACTIVITE_STOCKAGE);
				rechercheParRFID_ = getBoolean(OPTION_ACTIVITE_RECHERCHER_PAR_RFID);
				alerteParMail_ = getBoolean(OPTION_ACTIVITE_ALERTE_PAR_MAIL);
				rechercherParCodeBarre_ = getBoolean(OPTION_ACTIVITE_RECHERCHER_PAR_CODE_BARRE);
				valeurs_precedentes_ = getBoolean(OPTION_ACTIVITE_AFFICHAGE_VALEURS_PRECEDENTES);
				textePopupConsignationElectrique_ = getString(OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_ELECTRIQUE);
				textePopupConsignationHydraulique_ = getString(OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_HYDRAULIQUE);
				textePopupConsignationMecanique_ = getString(OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_MECANIQUE);
				textePopupConsignationPneumatique_ = getString(OPTION_ACTIVITE_TEXTE_POPUP_CONSIGNATION_PNEUMATIQUE);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * No method here changes the values after construction.
	 */
	public boolean stockage() { return stockage_; }
	public boolean permanente() { return permanente_; }
	public boolean inspection() { return inspection_; }
	public boolean consignation() { return consignation_; }
	public boolean avecValeursNonConformes() { return avecValeursNonConformes_; }
	public boolean alerteParMail() { return alerteParMail_; }
	public boolean rechercheParRFID() { return rechercheParRFID_; }
	public boolean rechercherParCodeBarre() { return rechercherParCodeBarre_; }
	public boolean avecValeursPrecedentes() { return valeurs_precedentes_; }
	public String textePopupConsignationElectrique() { return textePopupConsignationElectrique_; }
	public String textePopupConsignationHydraulique() { return textePopupConsignationHydraulique_; }
	public String textePopupConsignationMecanique() { return textePopupConsignationMecanique_; }
	public String textePopupConsignationPneumatique() { return textePopupConsignationPneumatique_; }
}
