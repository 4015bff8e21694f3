/*
 * Reads one user's collect, validation and edition flags for an activity from the droit_activite
 * table in the activity's SQLite file. The read happens once, in the constructor, and the flags
 * are exposed read-only. Every flag stays false when no row matches, and suivi reports whether a
 * row was found.
 */
package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class DroitActivite implements Serializable {
    
    private ActiviteMemoriseeRef activite_;
    protected long id_activite_;
    protected String utilisateur_;
    protected boolean collecte_;
    protected boolean validation_;
    protected boolean edition_;
    protected boolean yaRecord_;

    public DroitActivite(ActiviteMemoriseeRef activite, String utilisateur) {
        
        collecte_ = false;
        validation_ = false;
        edition_ = false;
        yaRecord_ = false;
        activite_ = activite;
        id_activite_ = activite.id_activite_;
        utilisateur_ = utilisateur;
        
        // The database is opened read-write although only a select runs. The cursor and database
        // are both closed before the constructor returns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activite.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("select collecte, validation, edition from droit_activite where utilisateur = ?", new String[] { utilisateur } );
        // Only the first matching row is read. A stored integer above zero counts as granted, so
        // zero or a negative value means denied.
        if (c.moveToFirst()) {
            yaRecord_ = true;
            collecte_ = c.getInt(0) > 0;
            validation_ = c.getInt(1) > 0;
            edition_ = c.getInt(2) > 0;
        }
        c.close();

        db.close();
    }

    public String utilisateur() {
        return utilisateur_;
    }
    
    public boolean collecte() {
        return collecte_;
    }
    
    public boolean validation() {
        return validation_;
    }
    
    public boolean edition() {
        return edition_;
    }
    
    // Vrai si l'utilisateur a une entrée dans droit_activite
    public boolean suivi() {
        return yaRecord_;
    }
}
