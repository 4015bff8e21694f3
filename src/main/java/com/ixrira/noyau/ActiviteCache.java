/*
 * Handles a local SQLite copy of an activity's base kept in the cache directory, and turns it into
 * a working base for one instance. numeroVersion and proprietes read the first row of the
 * activites table. generateActiviteFromCache copies the file and then writes the instance into
 * that table.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;

/**
 * Copy of an activity base in BASES_CACHE. Permanent and regular caches of one id have distinct
 * names.
 */
public class ActiviteCache {
    private Context context_;
    private long id_activite_;
    private boolean permanente_;

    public ActiviteCache(Context context, long id_activite, boolean permanente) {
        context_ = context;
        id_activite_ = id_activite;
        permanente_ = permanente;
    }

    public long id_activite() {
        return id_activite_;
    }

    public String sqlFile() {
        // For example, id 7 gives <cache>/permanente_7 when permanent and <cache>/activite_7
        // otherwise.
        return Configuration.basesCachePath(context_) + "/" + (permanente_ ? "permanente_" : "activite_") + id_activite_;
    }

    public boolean exists() {
        return new File(sqlFile()).exists();
    }

    // -1 when there is no cache file.
    public long numeroVersion() {
        if (!exists())
            return -1;
        return numeroVersion(sqlFile());
    }

    // numero_version of an activity base; -1 when activites is empty.
    static long numeroVersion(String chemin) {
        // openDatabase throws SQLiteException when the file cannot be opened; the instance
        // overload checks exists() first, while this static one leaves that to its callers.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(chemin, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("select numero_version from activites limit 1", new String[]{});
        long version = -1;
        if (c.moveToFirst())
            version = c.getLong(0);
        c.close();
        db.close();
        return version;
    }

    public OptionActivite proprietes() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(sqlFile(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("select proprietes from activites limit 1", new String[]{});
        // With no row in activites, the OptionActivite is built from "".
        String proprietes = "";
        if (c.moveToFirst())
            proprietes = c.getString(0);
        c.close();
        db.close();
        return new OptionActivite(proprietes);
    }

    // Copies the cache to basesPath/<instance>_<id_activite> and sets its instance.
    public boolean generateActiviteFromCache(long instance) {
        // For example, instance 12 and id 7 give <bases>/12_7, the same naming as
        // ActivitePermanenteRef.sqliteFilePath.
        String chemin = Configuration.basesPath(context_) + "/" + instance + "_" + id_activite_;
        try {
            // A failed copy returns false before any database is opened.
            Fichier.copy(sqlFile(), chemin);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(chemin, null, SQLiteDatabase.OPEN_READWRITE);
        // With no where clause, every row of activites receives the new instance.
        SQLiteStatement req = db.compileStatement("update activites set instance_activite = ?");
        req.bindLong(1, instance);
        req.execute();
        db.close();
        return true;
    }
}
