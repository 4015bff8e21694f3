/*
 * Walks the permanent bases listed in a directory and asks the server about each one, one request
 * per base. A base is deleted only on an explicit NOT_EXISTS answer; any other answer keeps it.
 */
package com.ixrira.noyau;

/**
 * Deletes the local permanent activity bases whose instance no longer exists on the server.
 */
public class ActivitesPermanentesDBDeleter {
    private String dir_;
    private String jeton_;

    public ActivitesPermanentesDBDeleter(String dir, String jeton) {
        dir_ = dir;
        jeton_ = jeton;
    }

    public void deleteIfNotExistAnyMore() {
        // Globale.dbMutex is held for the whole loop, network calls included, so other database
        // work waits until every base has been checked.
        synchronized (Globale.dbMutex) {
            for (ActiviteMemoriseeRef activite : new ListActivitesMemorisees(dir_).get(0)) {
                Integer existe = new ExisteInstanceActivite(Configuration.EXISTE_INSTANCE_ACTIVITE, jeton_,
                        activite.id_activite(), activite.instance()).send();
                if (existe == ExisteInstanceActivite.NOT_EXISTS)
                    activite.supprimer();
            }
        }
    }
}
