package com.ixrira.noyau;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the activities open to the session token as a flat "id;name;id;name" reply and turns
 * each pair into an ActiviteRef.
 */
public class GetListeActivites extends HttpRequest<ArrayList<ActiviteRef>> {

	private String jeton_;

	public GetListeActivites( String url_sever, String jeton )
	{
		super( url_sever );
		jeton_ = jeton;
	}

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "jeton", jeton_ );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<ActiviteRef> receiveResponse()
	{
		ArrayList<ActiviteRef> liste_activites = new ArrayList<ActiviteRef>();

		// When offline, no request is sent and the list stays empty.
		if( Configuration.isOnline() ) {
			String server_reponse = sendHttpRequest().replace("\n", "");
			String[] ors = Chaine.fields(";", server_reponse);
			// Fields are read in pairs: "3;A;9;B" gives two entries, with ids 3 and 9.
			for (int nAppli = 0; nAppli < ors.length; nAppli += 2) {
				long id_activite = Long.parseLong(ors[nAppli]);
				String activity_name = ors[nAppli + 1];

				liste_activites.add(new ActiviteRef(id_activite, activity_name));
			}
		}

		return liste_activites;
	}

}
