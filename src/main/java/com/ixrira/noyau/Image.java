/*
 * Loads one image's bytes from the activity's SQLite file (table images, column image, keyed by
 * id_image) and hands them to Pixel for a Bitmap. data() returns null until loadImage has run, and
 * each load opens and closes the database.
 */
package com.ixrira.noyau;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

public class Image {
    private ActiviteMemoriseeRef activite_;
    
    private long id_image_;
    
    private byte[] image_;
    
    public Image(ActiviteMemoriseeRef activite, long id_image) {
	activite_ = activite;
	id_image_ = id_image;
    }
    
    public void loadImage() {
	SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null,
                                                        SQLiteDatabase.OPEN_READWRITE);
	image_ = Blob.readBlob(db, "images",
                               "image", "id_image", id_image_);
	db.close();
    }
    
    public long id() {
	return id_image_;
    }
    
    public byte[] data() {
	return image_;
    }
    
    public Bitmap bitmap() {
	return Pixel.toBitmap(image_);
    }
}
