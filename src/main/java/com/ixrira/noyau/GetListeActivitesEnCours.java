package com.ixrira.noyau;

import java.io.IOException;
import java.util.ArrayList;

public class GetListeActivitesEnCours extends HttpRequest<ArrayList<ActiviteEnCoursRef>> {

	private String jeton_;

	public GetListeActivitesEnCours( String url_sever, String jeton )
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
	public ArrayList<ActiviteEnCoursRef> receiveResponse()
	{
		String server_reponse = sendHttpRequest().replace("\n","");
		// The reply is read in groups of four: id_activite;instance;pourcentage;name. For example,
		// "5;2;1.5;Nom" gives one entry with pourcentage 1.5. The field count must be a multiple of four.
		String[] ors = Chaine.fields(";",server_reponse);
		ArrayList<ActiviteEnCoursRef> liste_activites = new ArrayList<ActiviteEnCoursRef>();
		for( int nAppli = 0; nAppli < ors.length; nAppli += 4 )
		{
			long id_activite = Long.parseLong( ors[ nAppli+0 ] );
			long instance = Long.parseLong( ors[ nAppli+1 ] );
			double pourcentage = Double.parseDouble( ors[ nAppli+2 ] );
			String activity_name = ors[ nAppli+3 ];

			liste_activites.add( new ActiviteEnCoursRef( id_activite, instance, pourcentage, activity_name ) );
		}
		return liste_activites;
	}

}
