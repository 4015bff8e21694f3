/*
 * Login request that sends either login and password, or an NFC serial number plus optional NFC
 * text, depending on the constructor used. Success is judged only by the reply splitting into at
 * least ten ';' fields. The raw reply stays readable through reponse(), which is null before
 * receiveResponse runs.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class LoginFromMobile extends HttpRequest<Boolean> {
    public static final int MODE_CONNEXION_LOGIN_PASSWORD = 0;
    public static final int MODE_CONNEXION_NFC = 1;
    
	private int mode_;
    private String login_;
    private String password_;
    
    private String numero_serie_nfc_ = null;
    private String texte_nfc_ = null;
    
    private String reponse_;
    
    public int mode() {
    	return mode_;
    }
    
    public LoginFromMobile(String url, String login, String password) {
	super(url);
	
	login_ = login;
	password_ = password;
	
	mode_ = MODE_CONNEXION_LOGIN_PASSWORD;
    }
    
    public LoginFromMobile(String url, String numeroSerieNFC) {
    	super(url);
    	
    	numero_serie_nfc_ = numeroSerieNFC;
    	
    	mode_ = MODE_CONNEXION_NFC;
    }
    
    public void setTexteNfc(String texteNfc) {
    	texte_nfc_ = texteNfc;
    }
    
    public void addMultipart() { 
	try {
		if (mode_ == MODE_CONNEXION_LOGIN_PASSWORD) {
			writeParamData("login", login_);
			writeParamData("password", password_);		
		} else if (mode_ == MODE_CONNEXION_NFC) {
			writeParamData("numero_serie_nfc", numero_serie_nfc_);
			// texte_nfc is only sent when setTexteNfc was called before the body is written.
			if (texte_nfc_ != null)
				writeParamData("texte_nfc", texte_nfc_);
		}
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    public Boolean receiveResponse() {//Retourne vrai si l'utilisation est correctement identifie sinon faux
	reponse_ = sendHttpRequest();
	
	String[] errorCodeChamps = Chaine.fields(";", reponse_);
	
	// A reply with fewer than ten fields, e.g. two, counts as a failed login.
	return (errorCodeChamps.length >= 10);
    }
    
    public String reponse() {
    	return reponse_;
    }
}
