/*
 * Downloads an activity's database and stores it in the configured bases directory. addMultipart
 * sends the activity id, the session token, the current time as a number and an optional flag.
 * receiveResponse saves the returned file under the name the server gives, but only after checking
 * that this name stays inside that directory. savePath() is set only after a successful save.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class GetActivite extends HttpRequest<DownloadedFile> {

	private long id_activite_;
	private String jeton_;
	private Context context_;
	protected String savePath_;
	/**
	 * Sent as the "flag" field only when it is set before the request body is written; null leaves
	 * the field out.
	 */
	private String flag_ = null;

	public GetActivite( String url_sever, long id_activite, String jeton, Context context )
	{
		super( url_sever );
		id_activite_ = id_activite;
		jeton_ = jeton;
		context_ = context;
	}

	public void setFlag( String flag ) {
		flag_ = flag;
	}

	public String savePath() { return savePath_; }

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "id_activite", "" + id_activite_ );
			writeParamData( "jeton", jeton_ );
			// Current time packed as a yyyyMMddHHmmss number; a negative value is only logged and
			// is still sent.
			long ll_date_saisie = Temps.longYyyyMMddHHmmss();
			if( ll_date_saisie < 0 ) {
				Log.i( "GetActivite", "ll_date_saisie < 0" );
			}
			writeParamData( "ll_date_saisie", ll_date_saisie + "" );

			if( flag_ != null )
				writeParamData( "flag", flag_ );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public DownloadedFile receiveResponse()
	{
		DownloadedFile downloadedFile = downloadFile();
		String fileName = downloadedFile.name();
		String basePath = Configuration.basesPath( context_ );
		String savePath = basePath + "/" + fileName;

		// A rejected name or a failed save gives an empty file with the path "", which callers
		// take for a failed download.
		try {
			verifierChemin( basePath, savePath );
			downloadedFile.save( savePath );
			savePath_ = savePath;
		}
		catch( IOException e ) {
			e.printStackTrace();
			downloadedFile = new DownloadedFile( "" );
		}

		return downloadedFile;
	}

	/**
	 * Canonical paths resolve ".." and links, so a name like "../x.db" lands outside the base and
	 * is refused. The trailing separator stops a sibling such as "bases2/x" from passing as inside
	 * "bases".
	 */
	private static void verifierChemin( String base, String savePath ) throws IOException {
		String dossier = new File( base + "/" ).getCanonicalPath();
		if( !dossier.endsWith( File.separator ) )
			dossier += File.separator;
		if( !new File( savePath ).getCanonicalPath().startsWith( dossier ) )
			throw new IOException( "Invalid file name: " + savePath );
	}
}
