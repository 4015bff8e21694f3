/*
 * Refers to one instance of a permanent activity and locates its local SQLite base. The file name
 * joins the instance and the id, so instance 12 and id 7 under dir d give d/12_7.
 */
package com.ixrira.noyau;

import java.io.File;

public class ActivitePermanenteRef extends ActiviteRef {
    protected long instance_;
    protected double pourcentage_;

    public ActivitePermanenteRef(long id_activite, long instance, double pourcentage, String nom) {
        super(id_activite, nom);
        instance_ = instance;
        pourcentage_ = pourcentage;
    }

    public long instance() {
        return instance_;
    }

    public double pourcentage() {
        return pourcentage_;
    }

    // <dir>/<instance>_<id_activite>
    public String sqliteFilePath(String dir) {
        return dir + "/" + instance_ + "_" + id_activite_;
    }

    /**
     * Only tests that the path exists, not that it holds a database.
     */
    public boolean sqliteFileExists(String dir) {
        return new File(sqliteFilePath(dir)).exists();
    }
}
