package com.ixrira.noyau;

import java.io.IOException;

/**
 * Asks the server for one activity's current version. The reply is "id;version".
 */
public class GetActiviteVersion extends HttpRequest<Long> {

	private long id_activite_;
	private String jeton_;

	public GetActiviteVersion( String url_sever, long id_activite, String jeton )
	{
		super( url_sever );
		id_activite_ = id_activite;
		jeton_ = jeton;
	}

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "jeton", jeton_ );
			writeParamData( "id_activite", "" + id_activite_ );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public Long receiveResponse()
	{
		String server_reponse = sendHttpRequest().replace("\n","");
		String[] ors = Chaine.fields(";",server_reponse);
		// Null unless the reply has at least two numeric fields whose id equals the one requested:
		// for id 7, "7;12" gives 12, while "8;12" gives null.
		Long version = null;
		if( ors.length >= 2 ) {
			Long id_activite = null;
			try {
				id_activite = Long.parseLong(ors[0]);
				if( id_activite == id_activite_ ) {
					version = Long.parseLong(ors[1]);
				}
			}
			catch( NumberFormatException e ) {
				e.printStackTrace();
			}
		}

		return version;
	}

}
