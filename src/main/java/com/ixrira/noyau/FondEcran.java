package com.ixrira.noyau;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.Serializable;

/// Cette classe permet de gérer l'arrière plan
/// des activités.
public class FondEcran implements Serializable {

	/* Image de fond, lue depuis la base de l'activité. */
	private byte[] fond_;
	/**
	 * Position and scale stay 0 and display stays off until load() succeeds.
	 */
	private int x_; /* position en x de l'image en pixels */
	private int y_; /* position en y de l'image en pixels */
	private float scaleFactor_; /* facteur d'échelle de l'image */
	private boolean enableGraphique_;
	private ActiviteMemoriseeRef activite_;

	public FondEcran( ActiviteMemoriseeRef activite_ref ) {
		fond_ = null;
		x_ = 0;
		y_ = 0;
		scaleFactor_ = 0f;
		enableGraphique_ = false;
		activite_ = activite_ref;
	}

	/**
	 * True only after loadImage has read a blob.
	 */
	public boolean yaFond(){ return fond_ != null; }

	/// La chaîne contient les champs de la
	/// variable sous la forme
	/// id_fond,x,y,scale_factor[,enable_graphique]
	public void load( String str ) {

		// With fewer than four fields, nothing changes. For example, "12,10,20,1.5,0" loads image
		// 12 at (10,20) with scale 1.5 and display off. A bad number throws NumberFormatException
		// and keeps the fields already set.
		String[] champs = Chaine.fields(",", str);
		if( champs.length >= 4 ) {

			boolean fond_background_enabled = false;

			String id_fond_str = champs[0];
			if (!id_fond_str.equals(""))
				loadImage(Long.parseLong(id_fond_str));

			x_ = Integer.parseInt(champs[1]);
			y_ = Integer.parseInt(champs[2]);
			scaleFactor_ = Float.parseFloat(champs[3]);

			if( champs.length >= 5 ) {
				enableGraphique_ = Integer.parseInt( champs[4] ) != 0;
			}
			else {
				// Sans cinquième champ, l'affichage
				// graphique est activé par défaut.
				enableGraphique_ = true;
			}

		}
	}

	protected void loadImage( long id_fond )
	{
		// Opens the activity's own database for each call and closes it again.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
		fond_ = Blob.readBlob(db, "fond_ecrans", "fond", "id_fond", id_fond );
		db.close();
	}

	public byte[] data() { return fond_; }

	public Bitmap bitmap() {
		return Pixel.toBitmap(fond_);
	}

	public int x() { return x_; }
	public int y() { return y_; }
	public float scale() { return scaleFactor_; }


	// Fonction servant à afficher par dessus le fond d'écran
	// les saisies ainsi que le verrou que si cette variable
	// vaut true.
	public boolean enableGraphique() {
		return enableGraphique_;
	}
}
