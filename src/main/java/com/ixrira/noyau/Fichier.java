/*
 * Static file helpers: recursive deletion, whole-file reads and writes, copies from assets or
 * between files, directory listing filtered by a regular expression, and opening a read-only
 * descriptor; the methods share no state and need no call order.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;

public class Fichier {

	/**
	 * Deletes depth-first, removing a directory's children before the directory itself, because
	 * File.delete fails on a non-empty directory; the first entry that cannot be deleted stops the
	 * walk with a FileNotFoundException.
	 */
	public static void effacer( File file ) throws IOException {

		if(file.isDirectory())
			for( File child : file.listFiles() )
				effacer( child );

		if(!file.delete() )
			throw new FileNotFoundException( "Failed to delete file: " + file );
	}

	/**
	 * Same deletion by path, but a failure is only printed, so the caller cannot tell whether
	 * anything was left behind.
	 */
	public static void effacer( String path ) {
		try {
			effacer( new File( path ) );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

	public static void createDirIfNotExist( String dirName ) {

		File directory = new File( dirName );

		// mkdir creates only the last level, so a missing parent leaves the directory uncreated
		// without any error.
		if( !directory.exists() )
			directory.mkdir();
	}

	public static byte[] readFile( URI fileIdentifier ) throws IOException
	{
		File file = new File( fileIdentifier );
		// The buffer is sized from the file length and readFully must fill all of it, throwing
		// EOFException if fewer bytes can be read.
		byte[] array = new byte[(int)file.length()];
		DataInputStream ifs = new DataInputStream(new FileInputStream(file));
		ifs.readFully( array );
		ifs.close();
		return array;
	}
	public static byte[] readFile( String filePath ) throws IOException
	{
		File file = new File( filePath );
		byte[] array = new byte[(int)file.length()];
		DataInputStream ifs = new DataInputStream(new FileInputStream(file));
		ifs.readFully( array );
		ifs.close();
		return array;
	}

	public static void writeFile( String filePath, byte[] data ) throws IOException
	{
		File file = new File( filePath );
		DataOutputStream ofs = new DataOutputStream(new FileOutputStream(file));
		ofs.write( data );
		ofs.close();
	}

	public static void copyAssetFile(Context context, String assetName, String outFileName) throws IOException
	{
		InputStream myInput = context.getAssets().open( assetName );
		// Only the last name of outFileName is kept, because openFileOutput writes into the app's
		// private files directory: "a/b/c.db" becomes "c.db" there, replacing any existing file of
		// that name.
		OutputStream myOutput = context.openFileOutput( new File( outFileName ).getName(), Context.MODE_PRIVATE );

		byte[] buffer = new byte[ 1024 ];
		int length;
		while((length = myInput.read(buffer))!=-1) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public static String[] listDirContents( String path ) {
		File f = new File( path );
		// File.list returns null when the path is not a directory or cannot be read.
		return f.list();
	}

	public static String[] listDirContents( String path, String regExpr ) {
		String[] list = listDirContents(path);
		ArrayList<String> result = new ArrayList<String>();
		// A path that is not a readable directory lists nothing.
		if (list == null) return new String[0];
		for( int i = 0; i < list.length; i++ ) {
			String s = list[i];
			// String.matches needs the whole name to match, so "\.db" rejects "x.db" while
			// ".*\.db" accepts it; rejected names are only logged.
			if(s.matches(regExpr)) {
				result.add(s);
			}
			else {
				Log.i("FileNameREJECTED",s);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static void deleteFile( String path )
	{
		File f = new File(path);
		// The result of delete is ignored, so a missing file is not an error.
		f.delete();
	}

	public static void deleteSQLiteFile( String path )
	{
		deleteFile(path);
		// Also removes the SQLite rollback journal that sits beside the database under the name
		// path + "-journal", if there is one.
		String journal = path + "-journal";
		deleteFile(journal);
	}

	public static ParcelFileDescriptor toParcelFileDescriptor(String file_path) {
		File file = new File(file_path);
		// Stays null when the file cannot be opened, because the exception is swallowed.
		ParcelFileDescriptor pfd = null;
		try {
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException ex) {
		}
		return pfd;
	}


	public static void copy( String src, String dst ) throws IOException {
		copy(new File(src), new File(dst));
	}

	public static void copy( File src, File dst ) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			// The nested try/finally closes the output before the input, and still closes the
			// input when opening the output throws.
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

}
