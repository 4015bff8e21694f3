/*
 * Sends the session token and parses the whole reply as one JSON object.
 */
package com.ixrira.noyau;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDispoSms extends HttpRequest<JSONObject> {

	private String jeton_;

	public GetDispoSms( String url_sever, String jeton )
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
	public JSONObject receiveResponse()
	{
		String server_reponse = sendHttpRequest();

		if( server_reponse != null && !server_reponse.equals("") ) {
			try {
				return new JSONObject(server_reponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A null, empty or unparsable reply gives null, so callers must check the result.
		return null;
	}

}
