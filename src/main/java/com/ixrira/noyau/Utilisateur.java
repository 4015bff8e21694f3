/*
 * Represents one user row of the utilisateurs SQLite table found through
 * Configuration.utilisateursBDDPath, with login, salt, salted hash, token, names, service, rights
 * and society. Each database method opens the database read-write, runs one query or statement and
 * closes the database before returning, so no connection outlives a call. A caller builds an
 * instance from a login and either calls load() to fill it, or sets fields and calls save(), which
 * uses exists() to choose update() or insert(). findWithToken, matchPassword and the
 * hasDroitLecture methods serve sign-in and access checks.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Utilisateur {
	
	/**
	 * Only the login and context are set here; the other fields keep their defaults (null strings,
	 * droits 0, societe -1) until load, findWithToken or the setters fill them.
	 */
	public Utilisateur(Context context, String login) {
		login_ = login;
		context_ = context;
	}
	
	/**
	 * An empty table makes moveToFirst return false, so the loop is skipped and an empty list
	 * comes back.
	 */
	public static ArrayList<String> logins( Context context ) {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context), null, SQLiteDatabase.OPEN_READWRITE);
	    Cursor cursor = db.rawQuery("select distinct login from utilisateurs order by login asc", new String[] {});
	    ArrayList<String> r = new ArrayList<String>();
	    if( cursor.moveToFirst() ) {
	    	do {
	    	    r.add( cursor.getString(0) );
	    	} while( cursor.moveToNext() );
	    }
	    cursor.close();
	    db.close();
	    return r;
	}
	
	/**
	 * Returns null when no row has this token; if several rows match, only the first one read is
	 * used.
	 */
	public static Utilisateur findWithToken( Context context, String jeton ) {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context), null, SQLiteDatabase.OPEN_READWRITE);
	    Cursor cursor = db.rawQuery("select sel, mdp_sale_hache, login, nom, prenom, service, droits, societe from utilisateurs where jeton = ?", new String[] {jeton});
	    Utilisateur r =null;
	    if( cursor.moveToFirst() ) {
	    	String sel = cursor.getString(0);
	    	String mdp_sale_hache = cursor.getString(1);
	    	String login = cursor.getString(2);
	    	String nom = cursor.getString(3);
	    	String prenom = cursor.getString(4);
	    	String service = cursor.getString(5);
      		int droits = cursor.getInt(6);
      		long societe = cursor.getLong(7);
    		r = new Utilisateur(context, login);
    		r.sel_ = sel;
    		r.mdp_sale_hache_ = mdp_sale_hache;
    		r.nom_ = nom;
    	    r.prenom_ = prenom;
    	    r.service_ = service;
    	    r.droits_ = droits;
    	    r.jeton_ = jeton;
    	    r.societe_ = societe;
	    }
	    cursor.close();
	    db.close();
	    return r;
	}
	
	
	/**
	 * Any count above zero counts, so duplicate rows for one login still report true.
	 */
	public boolean exists() {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context_), null, SQLiteDatabase.OPEN_READWRITE);
	    SQLiteStatement statement = db.compileStatement("select count(*) from utilisateurs where login = ?");
	    statement.bindString(1, login_);
	    long r = statement.simpleQueryForLong();
	    db.close();
		return(r>0);
	}
	
	/**
	 * Fills every field but login and context from the first row with this login; when none
	 * matches, the fields are left as they were and false is returned.
	 */
	public boolean load() {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context_), null, SQLiteDatabase.OPEN_READWRITE);
	    Cursor r = db.rawQuery("select sel, mdp_sale_hache, jeton, nom, prenom, service, droits, societe from utilisateurs where login = ?", new String[] {login_});
	    boolean ok = false;
	    if( r != null ) {
	    	if( r.moveToFirst() ) {
	    		sel_ = r.getString(0);
	    		mdp_sale_hache_ = r.getString(1);
	    		jeton_ = r.getString(2);
	    		nom_ = r.getString(3);
	    		prenom_ = r.getString(4);
	    		service_ = r.getString(5);
	    		droits_ = r.getInt(6);
	    		societe_ = r.getLong(7);
	    		ok = true;
	    	}
	    	r.close();
	    }
	    db.close();
	    return(ok);
	}
	
	/**
	 * Writes every field onto all rows with this login; if none exists nothing changes, which is
	 * why save() checks exists() first.
	 */
	protected void update() {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context_), null, SQLiteDatabase.OPEN_READWRITE);
	    SQLiteStatement statement = db.compileStatement("update utilisateurs set sel = ?, mdp_sale_hache = ?, jeton = ?, nom = ?, prenom = ?, service = ?, droits = ?, societe = ? where login = ?");
	    statement.bindString(1, sel_);
	    statement.bindString(2, mdp_sale_hache_);
	    statement.bindString(3, jeton_);
	    statement.bindString(4, nom_);
	    statement.bindString(5, prenom_);
	    statement.bindString(6, service_);
	    statement.bindLong(7, droits_);
	    statement.bindLong(8, societe_);
	    statement.bindString(9, login_);
	    statement.execute();
	    db.close();
	}
	
	/**
	 * Column order differs from update(): login is the eighth parameter and societe the ninth, so
	 * the bind indexes must follow the column list.
	 */
	protected void insert() {
	    SQLiteDatabase db  = SQLiteDatabase.openDatabase(Configuration.utilisateursBDDPath(context_), null, SQLiteDatabase.OPEN_READWRITE);
	    SQLiteStatement statement = db.compileStatement("insert into utilisateurs(sel, mdp_sale_hache, jeton, nom, prenom, service, droits, login, societe) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	    statement.bindString(1, sel_);
	    statement.bindString(2, mdp_sale_hache_);
	    statement.bindString(3, jeton_);
	    statement.bindString(4, nom_);
	    statement.bindString(5, prenom_);
	    statement.bindString(6, service_);
	    statement.bindLong(7, droits_);
	    statement.bindString(8, login_);
	    statement.bindLong(9, societe_);
	    statement.execute();
	    db.close();
	}
	
	/**
	 * The salt is prepended to the password before hashing, e.g. salt "ab" and password "cd" hash
	 * the text "abcd" with MD5.
	 */
	public boolean matchPassword(String password) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(( sel_ + password).getBytes());
			String hache_md5 = Chaine.bytesToHex(messageDigest.digest()).toLowerCase();
			// Both sides are lowercased, so a stored hash in upper- or lowercase hex matches the
			// same digest.
			return( hache_md5.equals(mdp_sale_hache_.toLowerCase()));
		} catch (NoSuchAlgorithmException e) {
			// An unavailable algorithm is reported as a mismatch rather than thrown.
			return false;
		}
	}
	
	/**
	 * Opens the database twice: once in exists() and once for the chosen write.
	 */
	public void save()  {
		if( exists() )
			update();
		else
			insert();
	}
	
	public void saveIfNotExist() {
		if( !exists() ) {
			insert();
		}
	}
	
	public String login() {
		return login_;
	}

	public String sel() {
		return sel_;
	}
	
	public void setSel(String sel) {
		sel_ = sel;
	}

	public String mdpSaleHache() {
		return mdp_sale_hache_;
	}
	
	public void setMdpSaleHache(String mdpSaleHache) {
		mdp_sale_hache_ = mdpSaleHache;
	}

	public String jeton() {
		return jeton_;
	}
	
	public void setJeton(String jeton) {
		jeton_ = jeton;
	}

	public String nom() {
		return nom_;
	}
	
	public void setNom(String nom) {
		nom_ = nom;
	}

	public String prenom() {
		return prenom_;
	}
	
	public void setPrenom(String prenom) {
		prenom_ = prenom;
	}

	public String service() {
		return service_;
	}
	
	public void setService(String service) {
		service_ = service;
	}
	
	public long societe() {
		return societe_;
	}
	
	public void setSociete( long societe ) {
		societe_ = societe;
	}
	
	public int droits() {
		return droits_;
	}
	
	public void setDroits( int droits ) {
		droits_ = droits;
	}
	
	/**
	 * Delegates to Droits.droitLectureActivite, passing the activity's rights first and the user's
	 * rights second.
	 */
	protected boolean hasDroitLecture( int droits_activite ) {
		return(Droits.droitLectureActivite(droits_activite, droits_));
	}
	
	/**
	 * Any droits value at or above Droits.ALL_DROITS counts as full rights.
	 */
	public boolean hasAllDroits() {
		return( droits_ >= Droits.ALL_DROITS );
	}

	/**
	 * A full-rights user reads any activity whose society is negative, e.g. -1, and otherwise only
	 * one with the same society; other users get the result of DroitActivite.collecte for this
	 * activity and login.
	 */
	public boolean hasDroitLecture( ActiviteMemoriseeRef activite ) {
		if( hasAllDroits() ) {
			if( activite.societe() < 0 )
				return(true);
			else
				return( sameSociete( activite ));
		}
		DroitActivite droitactivite = new DroitActivite( activite, login_);
		return( droitactivite.collecte() );
	}
	
	public boolean sameSociete( ActiviteMemoriseeRef activite ) {
		return( activite.societe() == societe_ );
	}
		
	/**
	 * Returns true for every activity, whatever its service.
	 */
	public boolean sameService( ActiviteMemoriseeRef activite ) {
		return( true );
	}


	// Stockage d'informations
	private String login_ = null;
	private String sel_;
	private String mdp_sale_hache_;
	private String jeton_;
	private String nom_;
	private String prenom_;
	private String service_;
	private int droits_ = 0; // Cf Droits dans ce même module
	/**
	 * Stays -1 until loaded or set, so sameSociete matches only activities whose society is also
	 * -1.
	 */
	private long societe_ = -1;
	
	/**
	 * Used only to locate the database file.
	 */
	private Context context_;
}
