/*
 * Refers to an activity instance in progress on the server. It adds the instance number and a
 * percentage value to the id and name kept by ActiviteRef.
 */
package com.ixrira.noyau;

/**
 * An instance in progress on the server.
 */
public class ActiviteEnCoursRef extends ActiviteRef {
    protected long instance_;
    protected double pourcentage_;

    public ActiviteEnCoursRef(long id_activite, long instance, double pourcentage, String nom) {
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
}
