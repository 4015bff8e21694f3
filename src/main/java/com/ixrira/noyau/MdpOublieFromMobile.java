/*
 * Forgotten-password request that posts the login and reads the reply. A first field of "OK" means
 * success; otherwise the second field gives the error code read through errorCode().
 */
package com.ixrira.noyau;

import java.io.IOException;

public class MdpOublieFromMobile extends HttpRequest<Boolean> {
    public static final int OK = 0;
    public static final int ERROR_LOGIN_DOES_NOT_EXIST = 1;
    public static final int ERROR_MAIL_NOT_SENT = 2;
    public static final int ERROR_UNKNOWN = 3;
    
    private String login_;
    
    /**
     * Stays ERROR_UNKNOWN until a reply has been parsed.
     */
    private int error_code = ERROR_UNKNOWN;
    
    public int errorCode() {
        return error_code;
    }
    
    public MdpOublieFromMobile(String url, String login) {
	super(url);
	
	login_ = login;
    }
    
    public void addMultipart() { 
	try {
	    writeParamData("login", login_);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    public Boolean receiveResponse() {
	String reponse = sendHttpRequest();
	reponse = reponse.replace("\n", "");
	String[] errorCodeChamps = Chaine.fields(";", reponse);
	boolean ok = false;
	
	// "ERR;email_not_sent" gives false with code 2. A non-OK reply with only one field leaves
	// error_code as it was.
	if (errorCodeChamps.length >= 1) {
	    if (errorCodeChamps[0].equals("OK")) {
		error_code = OK;
		ok = true;
	    } else if (errorCodeChamps.length >= 2) {
		String code = errorCodeChamps[1];
		if (code.equals("login_does_not_exist"))
		    error_code = ERROR_LOGIN_DOES_NOT_EXIST;
		else if (code.equals("email_not_sent"))
		    error_code = ERROR_MAIL_NOT_SENT;
		else
		    error_code = ERROR_UNKNOWN;
	    }
	}
	
	return ok;
    }
}
