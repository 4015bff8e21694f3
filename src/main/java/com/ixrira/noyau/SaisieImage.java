/*
 * Wraps one row of the saisies_images table in the SQLite file named by the activity reference:
 * the image bytes, a transfer date and a history id. Each method opens its own connection and
 * closes it before returning. Constructing from an id reads only the scalar columns, and the bytes
 * come later through loadImage or setData. save picks update or insert by checking whether the row
 * exists, and insert draws each new id from the counter row 0 of incrementation. copyAll imports
 * every row of another database file, and updateIncrementation keeps the internal counter at least
 * as high as the external one.
 */
package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class SaisieImage {
	/**
	 * Stays null until loadImage or setData fills it, since no constructor reads the image column.
	 */
	private byte [] image_;
	/**
	 * -1 for an entry with no row yet; insert overwrites it with the newly allocated id.
	 */
	private long id_saisie_image_;
	/**
	 * -1 by default, and setData resets it to -1, so changing the bytes clears the stored transfer
	 * date on the next update.
	 */
	private long date_transfert_ = -1;
	private long id_historique_saisie_image_ = -1;
	private ActiviteMemoriseeRef activite_;
	
	/**
	 * Starts an entry with id -1, so save takes the insert path unless a row with id -1 exists.
	 */
	public SaisieImage( ActiviteMemoriseeRef activite ) {
		activite_ = activite;
		id_saisie_image_ = -1;
	}
	
	/**
	 * Reads the transfer date and history id for the given id right away; if no row matches, both
	 * keep -1.
	 */
	public SaisieImage( ActiviteMemoriseeRef activite, long id_saisie_image ) {
		activite_ = activite;
		id_saisie_image_ = id_saisie_image;
		loadScalarProperties();
	}
	
	/**
	 * Takes the scalar columns copyAll has already read, so no query is made here.
	 */
	private SaisieImage( ActiviteMemoriseeRef activite, long id_saisie_image, long date_transfert, 
			long id_historique_saisie_image ) {
		activite_ = activite;
		id_saisie_image_ = id_saisie_image;
		date_transfert_ = date_transfert;
		id_historique_saisie_image_ = id_historique_saisie_image;
	}
	
	public long dateTransfert() {
		return date_transfert_;
	}
	
	public void setDateTransfert(long dateTransfert) {
		date_transfert_ = dateTransfert;
	}
	
	private void loadScalarProperties() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
		String sql = "select date_transfert, id_historique_saisie_image from saisies_images where id_saisie_image = ?";
		String args [] = { "" + id_saisie_image_ };
		Cursor cur = db.rawQuery(sql, args);
		if ( cur.moveToFirst() ) {
			date_transfert_ = cur.getLong(0);
			id_historique_saisie_image_ = cur.getLong(1);
		}
		cur.close();
		db.close();
	}
	
	public long idHistoriqueSaisieImage() {
		return id_historique_saisie_image_;
	}
	
	public void setIdHistoriqueSaisieImage( long idHistoriqueSaisieImage ) {
		id_historique_saisie_image_ = idHistoriqueSaisieImage;
	}
	
	/**
	 * Reads from the given file rather than always from the activity database, which lets copyAll
	 * take the bytes from its source file.
	 */
	private void loadImage( String bdd_path ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE );	
		image_ = Blob.readBlob(db, "saisies_images", "image", "id_saisie_image", id_saisie_image_ );
		db.close();
	}
	
	public void loadImage() {
		loadImage( activite_.sqliteFile() );
	}
	
	public long id() {
		return id_saisie_image_;
	}
	
	public byte [] data() {		
		return image_;
	}
	
	public void setData( byte [] data ) {
		image_ = data;
		setDateTransfert( -1 );
	}
	
	/**
	 * The id comes from counter row 0: with last_id_image at 41, newId is 42, the counter is set
	 * to 42 and the row is inserted under 42. The row always gets a fresh id, never the current
	 * id_saisie_image_.
	 */
	private long insert( long dateTransfert ) {	
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE );
		String sql = "select last_id_image from incrementation where id = 0";
		SQLiteStatement stmt;
		long newId = db.compileStatement(sql).simpleQueryForLong() + 1;
		sql = "update incrementation set last_id_image = ? where id = 0";
		stmt = db.compileStatement(sql);
		stmt.bindLong(1, newId);
		stmt.execute();
		sql = "insert into saisies_images(id_saisie_image, image, date_transfert, id_historique_saisie_image) values (?, ?, ?, ?)";
		stmt = db.compileStatement(sql);
		stmt.bindLong(1, newId);
		stmt.bindBlob(2, image_);
		stmt.bindLong(3, dateTransfert);
		stmt.bindLong(4, id_historique_saisie_image_);
		stmt.execute();		
		db.close();
		id_saisie_image_ = newId;
		return newId;
	}
	
	public long insert() {
		return insert( -1 );
	}
	
	/**
	 * Binds image_ as held, without loading it first, along with both scalar columns; if no row
	 * has this id, nothing is written.
	 */
	public void update() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE );
		String sql = "update saisies_images set image = ?, date_transfert = ?, id_historique_saisie_image = ? where id_saisie_image = ? ";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindBlob(1, image_);
		stmt.bindLong(2, date_transfert_);
		stmt.bindLong(3, id_historique_saisie_image_);
		stmt.bindLong(4, id_saisie_image_);
		stmt.execute();		
		db.close();
	}
	
	public static boolean exists( String bdd_path, long id_saisie_image ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE );
		SQLiteStatement stmt = db.compileStatement("select count(*) from saisies_images where id_saisie_image = ?" );
		stmt.bindLong(1, id_saisie_image);
		boolean exists = stmt.simpleQueryForLong() > 0;
		db.close();
		return exists;
	}
	
	/**
	 * A missing row is inserted, which gives the entry a new id from the counter and a transfer
	 * date of -1.
	 */
	public void save() {
		if ( exists( activite_.sqliteFile(), id_saisie_image_ ) ) {
			update();
		}
		else {
			insert();
		}		
	}
	
	public Bitmap bitmap() {
		return Pixel.toBitmap(image_);
	}
	
	/**
	 * Raises the internal image counter to the larger of the two values: external 50 and internal
	 * 30 write 50, while external 20 and internal 30 write 30 back. If the external database has
	 * no counter row, the internal one is left untouched.
	 */
	public static void updateIncrementation( String bdd_external, String bdd_interne ) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_external, null, SQLiteDatabase.OPEN_READWRITE );
		Cursor c = db.rawQuery("select last_id_image from incrementation where id = 0", new String [0] );
		if ( null != c ) {
			if ( c.moveToFirst() ) {
				long max_last_id_image = c.getLong(0);
				SQLiteDatabase db_interne = SQLiteDatabase.openDatabase( bdd_interne, null, SQLiteDatabase.OPEN_READWRITE );
				Cursor c_interne = db_interne.rawQuery("select last_id_image from incrementation where id = 0", new String [0] );
				if ( null != c_interne ) {
					if ( c_interne.moveToFirst() ) {
						max_last_id_image = Math.max(c_interne.getLong(0), max_last_id_image);
					}
					c_interne.close();
				}
				SQLiteStatement stmt = db_interne.compileStatement("update incrementation set last_id_image = ?");
				stmt.bindLong(1, max_last_id_image);
				stmt.execute();
				db_interne.close();
			}
			c.close();			
		}
		db.close();
	}
	
	/**
	 * Unlike save, a missing row is inserted with the held transfer date instead of -1, though it
	 * still receives a new id from the counter.
	 */
	private void replace() {
		if ( exists( activite_.sqliteFile(), id_saisie_image_ ) ) {
			update();
		}
		else {
			insert( date_transfert_ );
		}		
	}
	
	/**
	 * Rows are gathered first and the source connection is closed before any writing, so the later
	 * loop has at most one connection open at a time.
	 */
	public static void copyAll( String bdd_path, ActiviteMemoriseeRef activite ) {
		ArrayList<SaisieImage> saisiesImages = new ArrayList<SaisieImage>();
		long id_saisie_image;
		long date_transfert;
		long id_historique_saisie_image;
		SQLiteDatabase db = SQLiteDatabase.openDatabase( bdd_path, null, SQLiteDatabase.OPEN_READWRITE);
		String sql = "select id_saisie_image, date_transfert, id_historique_saisie_image from saisies_images";
		Cursor cur = db.rawQuery(sql, new String [0]);
		if ( null != cur ) {
			if ( cur.moveToFirst() ) {
				do {
					id_saisie_image = cur.getLong(0);
					date_transfert = cur.getLong(1);
					id_historique_saisie_image = cur.getLong(2);
					saisiesImages.add( new SaisieImage( activite, id_saisie_image, date_transfert, 
							id_historique_saisie_image ) );
				} while ( cur.moveToNext() );				
			}
			cur.close();
		}
		db.close();
		
		for ( SaisieImage saisie : saisiesImages ) {
			// The bytes are read from the source file, then replace writes them to the activity
			// database.
			saisie.loadImage(bdd_path);
			saisie.replace();
		}
	}
}
