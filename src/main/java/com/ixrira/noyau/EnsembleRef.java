/*
 * Holds a set's id together with its description and instructions. These are read once, during
 * construction, from the ensembles table of the activity's SQLite file.
 */
package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class EnsembleRef implements Serializable {
    
    private ActiviteMemoriseeRef activite_;
    private long id_ensemble_;
    private String nom_;
    private String instructions_;

    public EnsembleRef(ActiviteMemoriseeRef activite, long id_ensemble) {
        activite_ = activite;
        id_ensemble_ = id_ensemble;
        // initAttributes is protected and called from the constructor. An overriding subclass
        // would therefore run before that subclass's own fields are initialised.
        initAttributes();
    }

    protected void initAttributes() {

        // The database is opened read-write although only a select runs, and it is closed before
        // returning.
        SQLiteDatabase elements = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);

        Cursor curs = elements.rawQuery("select description, instructions from ensembles where id_ensemble = ?", new String[]{""+id_ensemble_});
        // When no row matches, nom_ and instructions_ stay null. Only the first matching row is
        // read.
        if (curs.moveToFirst()) {
            nom_ = curs.getString(0);
            instructions_ = curs.getString(1);
        }
        curs.close();
        
        elements.close();
    }
    
    public ActiviteMemoriseeRef activite() {
        return activite_;
    }
    
    public String nom() {
        return nom_;
    }
    
    public String instructions() {
        return instructions_;
    }
    
    public long id() {
        return id_ensemble_;
    }

}
