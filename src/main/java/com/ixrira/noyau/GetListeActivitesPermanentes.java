package com.ixrira.noyau;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Requests the list of permanent activities, authenticated by the token sent as the "jeton"
 * parameter.
 */
public class GetListeActivitesPermanentes extends HttpRequest<ArrayList<ActivitePermanenteRef>> {
    private String jeton_ = "";
    
    public GetListeActivitesPermanentes(String url, String jeton) {
	super(url);
	jeton_ = jeton;
    }
    
    public void addMultipart() { 
	try {
	    // An IOException is only printed, not rethrown, so the request carries no token.
	    writeParamData("jeton", jeton_);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    public ArrayList<ActivitePermanenteRef> receiveResponse() {
	ArrayList<ActivitePermanenteRef> activitesPermanentes = new ArrayList<>();
	
	String reponse = sendHttpRequest();
	// Newlines are stripped so a trailing line break does not end up inside the last name field.
	reponse = reponse.replace("\n", "");
	String[] champs = Chaine.fields(";", reponse);
	
	// The reply is a flat ';' list, four fields per record: id, number, pourcentage, name. A count that is
	// not a multiple of four throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < champs.length; i+=4) {
	    long idRefActivitePermanente = Long.parseLong(champs[i]);
	    long numeroRefActivite = Long.parseLong(champs[i + 1]);
	    double pourcentage = Double.parseDouble(champs[i + 2]);
	    String nomActivite = champs[i + 3];
	    activitesPermanentes.add(new ActivitePermanenteRef(idRefActivitePermanente, numeroRefActivite, pourcentage, nomActivite));
	}
	
	return activitesPermanentes;
    }

}
