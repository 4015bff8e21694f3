/*
 * Loads one icon's bytes from the activity's SQLite file (table icones, column icone, keyed by
 * id_icone) and hands them to Pixel for a Bitmap. data() returns null until loadIcone has run, and
 * the database is opened and closed on each load.
 */
package com.ixrira.noyau;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

public class Icone {
    private ActiviteMemoriseeRef activite_;
    
    long id_icone_;
    
    byte[] icone_;
    
    public Icone(ActiviteMemoriseeRef activite, long id_icone) {
	activite_ = activite;
	id_icone_ = id_icone;
    }
    
    public void loadIcone() {
	SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null,
                                                        SQLiteDatabase.OPEN_READWRITE);
	icone_ = Blob.readBlob(db, "icones",
                               "icone", "id_icone", id_icone_);
	db.close();
    }
    
    public long id() {
	return id_icone_;
    }
    
    public byte[] data() {
	return icone_;
    }
    
    public Bitmap bitmap() {
	return Pixel.toBitmap(icone_);
    }
}
