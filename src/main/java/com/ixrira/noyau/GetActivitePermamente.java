/*
 * Downloads the database of one instance of a permanent activity into the permanent-activities
 * directory. addMultipart sends the activity id, the token and the instance as the "timestamp"
 * field, plus flag "just_create_struct" when just_struct is true. receiveResponse keeps the file
 * under the server-given name only if that name resolves inside the directory, and then records
 * the path.
 */
package com.ixrira.noyau;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class GetActivitePermamente extends HttpRequest<DownloadedFile> {

	private long id_activite_;
	private String jeton_;
	private long instance_;
	private Context context_;
	protected String savePath_;
	protected boolean just_struct_;
	/**
	 * Stays null until a download has been saved.
	 */
	public String savePath(){ return savePath_; }

	public GetActivitePermamente( String url_sever, long id_activite, long instance, String jeton, Context context, boolean just_struct )
	{
		super( url_sever );
		id_activite_ = id_activite;
		instance_ = instance;
		jeton_ = jeton;
		context_ = context;
		just_struct_ = just_struct;
	}

	@Override
	public void addMultipart()
	{
		try {
			writeParamData( "id_activite", "" + id_activite_ );
			writeParamData( "jeton", jeton_ );
			writeParamData( "timestamp", "" + instance_ );
			if( just_struct_ )
				writeParamData( "flag", "just_create_struct" );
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
		String basePath = Configuration.basesActivitesPermanentes( context_ );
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
	 * Both sides are compared as canonical paths, with ".." and links resolved. The appended
	 * separator means a base "/p/perm" does not accept "/p/permX/f", and "../f" is refused.
	 */
	private static void verifierChemin( String base, String savePath ) throws IOException {
		String dossier = new File( base + "/" ).getCanonicalPath();
		if( !dossier.endsWith( File.separator ) )
			dossier += File.separator;
		if( !new File( savePath ).getCanonicalPath().startsWith( dossier ) )
			throw new IOException( "Invalid file name: " + savePath );
	}

}
