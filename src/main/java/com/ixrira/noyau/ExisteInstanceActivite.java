/*
 * Asks the server whether an instance of an activity exists, sending the token, activity id and
 * timestamp as multipart fields and mapping the text reply to one of the integer codes below.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class ExisteInstanceActivite extends HttpRequest<Integer> {

	private String jeton_;
	private long id_activite_;
	private long timestamp_;

	public static final int EXISTS = 1;
	public static final int NOT_EXISTS = 0;
	public static final int ACTIVITY_NOT_IN_SOCIETY = -1;
	public static final int OFFLINE = -2;


	public ExisteInstanceActivite( String url, String jeton, long id_activite_ref, long timestamp ) {
		super( url );
		jeton_ = jeton;
		id_activite_ = id_activite_ref;
		timestamp_ = timestamp;
	}

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "jeton", jeton_ );
			writeParamData( "id_activite", "" + id_activite_ );
			writeParamData( "timestamp", "" + timestamp_ );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public Integer receiveResponse()
	{
		// Newlines are removed before comparing, so "true\n" counts as "true". Any reply other
		// than exactly "true" or "false", including an empty one, gives ACTIVITY_NOT_IN_SOCIETY.
		String server_reponse = sendHttpRequest().replace("\n","");
		return server_reponse.equals("true") ?
					  EXISTS
			:
				server_reponse.equals("false") ?
				      NOT_EXISTS
					:
				ACTIVITY_NOT_IN_SOCIETY;
	}

}
