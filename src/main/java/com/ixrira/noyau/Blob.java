package com.ixrira.noyau;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;

public class Blob {
    // Below the 2 MB CursorWindow limit.
    private static final int TAILLE_MORCEAU = 1024 * 1024;

    /**
     * Reads the blob in chunks with substr, so blobs bigger than a CursorWindow can be read.
     * Returns null when there is no row or the value is NULL.
     */
    public static byte[] readBlob(SQLiteDatabase db, String table, String column, String idColumn, long id) {
        String where = " from " + table + " where " + idColumn + " = ?";
        String[] args = new String[] { "" + id };
        Cursor c = db.rawQuery("select length(" + column + ")" + where, args);
        long longueur = -1;
        if (c.moveToFirst() && !c.isNull(0))
            longueur = c.getLong(0);
        c.close();
        if (longueur < 0)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream((int) longueur);
        for (long debut = 1; debut <= longueur; debut += TAILLE_MORCEAU) {
            c = db.rawQuery("select substr(" + column + ", ?, ?)" + where, new String[] { "" + debut, "" + TAILLE_MORCEAU, "" + id });
            if (c.moveToFirst() && !c.isNull(0)) {
                byte[] morceau = c.getBlob(0);
                out.write(morceau, 0, morceau.length);
            }
            c.close();
        }
        return out.toByteArray();
    }
}
