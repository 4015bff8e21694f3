/*
 * Posts the caller-built JSON list of a permanent activity's local saisies, with the token and
 * activity id, and saves the server's reply file in the update directory.
 */
package com.ixrira.noyau;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class GetLastSaisiesActivitePermanente extends HttpRequest<DownloadedFile> {

	private long id_activite_;
	private String jeton_;
	private Context context_;
	private String json_saisies_;

	public GetLastSaisiesActivitePermanente( String url_sever, long id_activite, String jeton, String json_saisies, Context context )
	{
		super( url_sever );
		id_activite_ = id_activite;
		jeton_ = jeton;
		context_ = context;
		json_saisies_ = json_saisies;
	}

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "jeton", jeton_ );
			writeParamData( "id_activite", "" + id_activite_ );
			writeParamData( "json_saisies", json_saisies_ );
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
		String basePath = Configuration.basesMajSaisiesActivitesPermanentesPath( context_ );
		String savePath = basePath + "/" + fileName;

		try {
			// The server-supplied name must resolve inside the update directory, or the file is
			// not saved, and an empty file, which imports nothing, is returned.
			verifierChemin( basePath, savePath );
			downloadedFile.save( savePath );
		}
		catch( IOException e ) {
			e.printStackTrace();
			downloadedFile = new DownloadedFile( "" );
		}

		return downloadedFile;
	}

	/**
	 * Canonical paths resolve ".." and links; the added trailing separator stops a sibling
	 * directory that shares the base's prefix from passing the test.
	 */
	private static void verifierChemin( String base, String savePath ) throws IOException {
		String dossier = new File( base + "/" ).getCanonicalPath();
		if( !dossier.endsWith( File.separator ) )
			dossier += File.separator;
		if( !new File( savePath ).getCanonicalPath().startsWith( dossier ) )
			throw new IOException( "Invalid file name: " + savePath );
	}

}
