/*
 * Wraps one row of saisies_photos in the activity's SQLite file: the photo bytes, a separately
 * stored original copy, a transfer date and a history id. Constructing from an id reads the scalar
 * columns at once. The photo bytes load lazily through data(), and the original loads only when
 * asked for. save updates an existing row or inserts one under a new random id, recording that id
 * in the incrementation counter. copyAll imports every row of another database file under the same
 * ids, and the observation helpers turn a string of ids into entries. Each method opens and closes
 * its own connection.
 */
package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class SaisiePhoto implements Serializable {
	/**
	 * Transient, so a deserialized object holds null here, and data() then reloads the bytes from
	 * the activity database.
	 */
	private transient byte [] photo_;
	private long id_photo_;
	private ActiviteMemoriseeRef activite_;
	private long date_transfert_ = -1;
	private long id_historique_saisie_photo_ = -1;
	
	/**
	 * Reads the scalar columns at once; the bytes wait until data() is first called.
	 */
	public SaisiePhoto( ActiviteMemoriseeRef activite, long id_photo ) {
		activite_ = activite;
		id_photo_ = id_photo;
		loadScalarProperties();
	}
	
	/**
	 * Takes the scalar columns copyAll has already read, so no query is made here.
	 */
	private SaisiePhoto( ActiviteMemoriseeRef activite, long id_photo, long date_transfert, 
			long id_historique_saisie_photo ) {
		activite_ = activite;
		id_photo_ = id_photo;
		date_transfert_ = date_transfert;
		id_historique_saisie_photo_ = id_historique_saisie_photo;
	}
	
	public ActiviteMemoriseeRef activite() {
		return activite_;
	}
	
	public long idHistoriqueSaisiePhoto() {
		return id_historique_saisie_photo_;
	}
	
	public void setIdHistoriqueSaisiePhoto( long idHistoriqueSaisiePhoto ) {
		id_historique_saisie_photo_ = idHistoriqueSaisiePhoto;
	}
	
	public long dateTransfert() {
		return date_transfert_;
	}
	
	public void setDateTransfert( long dateTransfert ) {
		date_transfert_ = dateTransfert;
	}
	
	private void loadScalarProperties() {
		loadScalarProperties( activite_.sqliteFile() );
	}
	
	/**
	 * With no matching row, the fields keep their values, which is -1 when called from the
	 * constructor.
	 */
	private void loadScalarProperties( String bdd_path ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE );
		String sql = "select date_transfert, id_historique_saisie_photo from saisies_photos where id_photo = ?" ;
		String [] args = { "" + id_photo_ };
		Cursor cur = db.rawQuery(sql, args);
		if ( null != cur ) {
			if ( cur.moveToFirst() ) {
				date_transfert_ = cur.getLong(0);
				id_historique_saisie_photo_ = cur.getLong(1);
			}
			cur.close();
		}
		db.close();
	}
	
	private void loadPhoto( String bdd_path ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE );
		photo_ = Blob.readBlob(db, "saisies_photos", "photo", "id_photo", id_photo_);
		db.close();
	}
	
	public void loadPhoto() {
		loadPhoto( activite_.sqliteFile() );
	}
	
	/**
	 * Returns null when the row is missing or its photo_originale column is NULL; only a non-NULL
	 * value is read through Blob.readBlob. Nothing is cached, so each call queries again.
	 */
	public byte [] photoOriginale() {
		byte [] photo_originale = null;
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE );
		String sql = "select photo_originale from saisies_photos where id_photo = ?" ;
		String [] args = { "" + id_photo_ };
		Cursor cur = db.rawQuery(sql, args);
		if ( null != cur ) {
			if ( cur.moveToFirst() ) {
				if ( !cur.isNull(0) ) {
					photo_originale = Blob.readBlob(db, "saisies_photos", "photo_originale", "id_photo", id_photo_);
				}
			}
			cur.close();
		}
		db.close();
		return photo_originale;
	}
	
	/**
	 * Yields null when there is no original; otherwise the bytes are decoded by Pixel.toBitmap.
	 */
	public Bitmap photoOriginaleBitmap() {
		Bitmap bmp = null;
		byte [] photo_originale = photoOriginale();
		if ( null != photo_originale ) {
			bmp = Pixel.toBitmap(photo_originale);
		}
		return bmp;
	}
	
	public long id() {
		return id_photo_;
	}
	
	/**
	 * The first call reads the photo column, and later calls reuse photo_ until setData replaces
	 * it.
	 */
	public byte [] data() {
		if ( null == photo_ ) {
			loadPhoto();
		}
		return photo_;
	}
	
	/**
	 * Resetting the transfer date means the next update stores the new bytes with date -1.
	 */
	public void setData( byte [] data ) {
		photo_ = data;
		setDateTransfert( -1 );
	}
	
	/**
	 * With changer_id_photo, random ids from Globale.longUUID are drawn until one matches no
	 * existing row, and that id replaces id_photo_; otherwise the current id is kept. The counter
	 * is set to the chosen id rather than incremented. photo_ is bound directly into both photo
	 * and photo_originale, so the bytes must already be set or loaded.
	 */
	private long insert( long dateTransfert, boolean changer_id_photo ) {
		SQLiteStatement stmt;
		long id_photo;
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
		
		if ( changer_id_photo ) {
			do {
				id_photo = Globale.longUUID();
				stmt = db.compileStatement("select count(*) from saisies_photos where id_photo = ?");
				stmt.bindLong(1, id_photo);
			} while ( stmt.simpleQueryForLong() > 0 );
			id_photo_ = id_photo;
		}
		else {
			id_photo = id_photo_;
		}
		
		String sql = "update incrementation set last_id_photo = ? where id = 0";
		stmt = db.compileStatement(sql);
		stmt.bindLong(1, id_photo);
		stmt.execute();
		sql = "insert into saisies_photos(id_photo, date_transfert, photo, photo_originale, id_historique_saisie_photo) values (?, ?, ?, ?, ?)";
		stmt = db.compileStatement(sql);
		stmt.bindLong(1, id_photo);
		stmt.bindLong(2, dateTransfert);
		stmt.bindBlob(3, photo_);
		stmt.bindBlob(4, photo_);
		stmt.bindLong(5, id_historique_saisie_photo_);
		stmt.execute();		
		db.close();		
		return id_photo;
	}
	
	public long insert() {
		return insert( -1, true );
	}
	
	public void update() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE );
		String sql = "update saisies_photos set photo = ?, date_transfert = ?, id_historique_saisie_photo = ? where id_photo = ? ";
		SQLiteStatement stmt = db.compileStatement(sql);
		// data() reads the stored bytes when this object was built from an id alone.
		stmt.bindBlob(1, data());
		stmt.bindLong(2, date_transfert_);
		stmt.bindLong(3, id_historique_saisie_photo_);
		stmt.bindLong(4, id_photo_);
		stmt.execute();		
		db.close();
	}
	
	/**
	 * Removes the row only; the fields stay as they were, so a later save finds no row and inserts
	 * again under a new random id.
	 */
	public void delete() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE );
		SQLiteStatement stmt = db.compileStatement("delete from saisies_photos where id_photo = ?");
		stmt.bindLong(1, id_photo_);
		stmt.execute();
		db.close();
	}
	
	public static boolean exists( String bdd_path, long id_photo ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE );
		SQLiteStatement stmt = db.compileStatement("select count(*) from saisies_photos where id_photo = ?");
		stmt.bindLong(1, id_photo);
		boolean exists = stmt.simpleQueryForLong() > 0;
		db.close();
		return exists;
	}
	
	/**
	 * A missing row is inserted under a fresh random id with transfer date -1.
	 */
	public void save() {
		if ( exists( activite_.sqliteFile(), id_photo_ ) ) {
			update();
		}
		else {
			insert();
		}	
	}
	
	/**
	 * Used by copyAll: a missing row is inserted under the same id and with the held transfer
	 * date, so imported photos keep their ids.
	 */
	private void replace() {
		if ( exists( activite_.sqliteFile(), id_photo_ ) ) {
			update();
		}
		else {
			insert( date_transfert_, false ); 
		}
	}
	
	public Bitmap bitmap() {
		return Pixel.toBitmap( data() );
	}
	
	/**
	 * Rows are gathered and the source connection closed first; each entry then reads its bytes
	 * from bdd_path and writes them to the activity database.
	 */
	public static void copyAll( String bdd_path, ActiviteMemoriseeRef activite ) {
		ArrayList<SaisiePhoto> saisiesPhotos = new ArrayList<SaisiePhoto>();
		long id_photo;
		long date_transfert;
		long id_historique_saisie_photo;
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = "select id_photo, date_transfert, id_historique_saisie_photo from saisies_photos";
		Cursor cur = db.rawQuery(sql, new String [0]);
		if ( null != cur ) {
			if ( cur.moveToFirst() ) {
				do {
					id_photo = cur.getLong(0);
					date_transfert = cur.getLong(1);
					id_historique_saisie_photo = cur.getLong(2);
					saisiesPhotos.add( new SaisiePhoto( activite, id_photo, date_transfert,
							id_historique_saisie_photo ) );
				} while ( cur.moveToNext() );				
			}
			cur.close();
		}
		db.close();
		
		for ( SaisiePhoto saisie : saisiesPhotos ) {
			saisie.loadPhoto(bdd_path);
			saisie.replace();
		}
	}

	/**
	 * Same rule as for images, on last_id_photo: the internal counter ends at the larger of the
	 * two values, and nothing is written when the external database has no counter row.
	 */
	public static void updateIncrementation( String bdd_external, String bdd_interne ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_external, null, SQLiteDatabase.OPEN_READWRITE );
		Cursor c = db.rawQuery("select last_id_photo from incrementation where id = 0", new String [0] );
		if ( null != c ) {
			if ( c.moveToFirst() ) {
				long max_last_id_photo = c.getLong(0);
				SQLiteDatabase db_interne = SQLiteDatabase.openDatabase( bdd_interne, null, SQLiteDatabase.OPEN_READWRITE );
				Cursor c_interne = db_interne.rawQuery("select last_id_photo from incrementation where id = 0", new String [0] );
				if ( null != c_interne ) {
					if ( c_interne.moveToFirst() ) {
						max_last_id_photo = Math.max(c_interne.getLong(0), max_last_id_photo);
					}
					c_interne.close();
				}
				SQLiteStatement stmt = db_interne.compileStatement("update incrementation set last_id_photo = ?");
				stmt.bindLong(1, max_last_id_photo);
				stmt.execute();
				db_interne.close();
			}
			c.close();			
		}
		db.close();
	}


	/**
	 * Splits on commas, then each field on underscores, and keeps every piece that parses as a
	 * long, in order; a piece that does not parse is skipped after its stack trace is printed.
	 */
	public static ArrayList<Long> idsPhotoFromObservations( String observations ) {
		ArrayList<String> fields = Chaine.fieldsArray(",", observations);
		ArrayList<Long> ids_photo = new ArrayList<Long>();
		for ( int i = 0; i < fields.size(); i++ ) {
			ArrayList<String> spl = Chaine.fieldsArray("_", fields.get(i));
			for ( int j = 0; j < spl.size(); j++ ) {
				try {
					ids_photo.add( Long.parseLong(spl.get(j)) );
				}
				catch ( NumberFormatException e ) {
					e.printStackTrace();
				}
			}
		}
		return ids_photo;
	}

	/**
	 * Builds one entry per parsed id through the id constructor, which queries the scalar columns
	 * each time; an id with no row still yields an entry with both fields at -1. No photo bytes
	 * are loaded here.
	 */
	public static ArrayList<SaisiePhoto> getSaisiesPhotosFromObservations( ActiviteMemoriseeRef activite, 
			String observations ) {
		ArrayList<Long> ids_phto = idsPhotoFromObservations(observations);
		ArrayList<SaisiePhoto> rep = new ArrayList<SaisiePhoto>(); 
		for ( int i = 0; i < ids_phto.size(); i++ ) {
			long id_phto = ids_phto.get(i);
			rep.add( new SaisiePhoto( activite, id_phto) );
		}
		return rep;
	}
}
