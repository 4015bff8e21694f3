/*
 * Serializable base for activity references, holding an activity id and its name, both set only in
 * the constructor.
 */
package com.ixrira.noyau;

import java.io.Serializable;

public class ActiviteRef implements Serializable {
    protected long id_activite_;
    protected String nom_;

    public ActiviteRef(long id_activite, String nom) {
        id_activite_ = id_activite;
        nom_ = nom;
    }

    public long id_activite() {
        return id_activite_;
    }

    public String nom() {
        return nom_;
    }
}
