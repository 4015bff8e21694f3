/*
 * Holds one entry of an activity, meaning a value, observations, photo ids, a user token, a sent
 * flag and a server history id, tied either to an element or to an ensemble, and mirrors it in the
 * saisies table of the activity's SQLite file. The row is keyed by id_element when the type is
 * TYPE_ELEMENT (0) and by id_ensemble otherwise. load() and importAllSaisies() fill objects from
 * rows. The save paths stamp date and token, clear the sent flag, let replace() choose between
 * update() and insert(), and post EventBus events. transfer() uploads the row, then its image and
 * photos, and marks the row sent only after all of them succeed. insert, update, delete and
 * transfer lock Globale.dbMutex; the read helpers open their own connection without it.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class SaisieRef implements Serializable {
    /**
     * Owning activity; it supplies the SQLite file path, the properties, the activity id and the
     * instance id used by every database and network call here.
     */
    private ActiviteMemoriseeRef activite_;
    /**
     * Row id in saisies, set by load(), importAllSaisies() and insert(); delete() and
     * transferSaisie() use it, while update() and exists() match on the element or ensemble column
     * instead.
     */
    private long id_;
    private long date_saisie_;
    /**
     * Only one of these two ids is set for the current type; the unused one is written to the
     * database as NULL.
     */
    private Long id_ensemble_;
    private Long id_element_;
    private String valeur_ = "";
    private String observations_ = "";
    private String photos_ = "";
    private String jeton_ = "";
    /**
     * Zero or less means the row has not been sent; transfer() sets 1 after a full success and
     * save() resets it to 0, and a NULL column is read back as 0.
     */
    private Integer transfered_ = 0;
    /**
     * -1 means no server history id; transferSaisie() replaces it with the id the server returns,
     * for permanent activities only.
     */
    private long id_historique_saisie_ = -1;
    /**
     * Left at the default TYPE_ELEMENT until load() or importAllSaisies() sets it.
     */
    private int type_;

    public static final int TYPE_ENSEMBLE = 1;
    public static final int TYPE_ELEMENT = 0;

    public SaisieRef (ActiviteMemoriseeRef activite) {
        activite_ = activite;
    }

    public ActiviteMemoriseeRef activite() { return activite_; }

    /**
     * Changes memory only; nothing is written until update(), insert() or a save path runs.
     */
    public void setValeur(String valeur) {
        valeur_ = valeur;
    }

    public void eraseValeur() {
        setValeur("");
        // update() only rewrites an existing row, so erasing a value that was never stored writes
        // nothing.
        update();
    }

    public String jeton() { return jeton_; }
    public void setJeton(String jeton) { jeton_ = jeton; }

    public void setDateSaisie(long dateSaisie) { date_saisie_ = dateSaisie; }
    public long dateSaisie() { return date_saisie_; }

    public String valeur() { return valeur_; }

    public Double toDoubleValeur() {
        Double valeur = null;
        ElementRef element;

        // Returns a number only for an element of type 0 whose valeur parses. Ensembles, other
        // element types, no value and unparsable text all give null.
        if ( (type_ == TYPE_ELEMENT) && (valeur_ != null) && ((element = new ElementRef(activite_, id_element_)).type() == ElementRef.TYPE_VALEUR) ) {
            try {
                valeur = Double.parseDouble(valeur_);
            } catch (java.lang.NumberFormatException e) {
            }
        }
        return valeur;
    }

    public long idHistoriqueSaisie() { return id_historique_saisie_; }
    public String formatedValeur(Context context) {
        if (type_ == TYPE_ELEMENT) {
            ElementRef element;
            element = new ElementRef(activite_, id_element_);
            // Element type 0 is numeric, so the value is shown with the element's precision. No
            // value, or text that does not parse, falls through to the generic formatting below.
            if (element.type() == ElementRef.TYPE_VALEUR && valeur_ != null) {
                try {
                    return Nombre.toStringPrecision(Double.parseDouble(valeur_), element.precision());
                } catch (NumberFormatException e) {
                    // non numeric value: handled below like any other value
                }
            }
        }
        if (activite_.proprietes().consignation())
            return Translation.lockoutTranslate(context, valeur_, valeur_);
        return valeur_;
    }

    public boolean yaValeur() {
        // Both null (after delete() or a NULL column) and the empty string count as no value.
        return (valeur_ != null) && (!valeur_.equals(""));
    }

    public boolean yaSaisie() {
        // Asks the database, not the in-memory value: true when any saisies row holds this
        // object's element or ensemble id in the matching column.
        return exists(activite_.sqliteFile(), id_colonne_value(), type_);
    }

    public boolean yaPhoto() {
        // photos_ is a comma-separated list; e.g. ",5" splits to ["", "5"] and gives true, while
        // "" splits to [""] and gives false.
        String[] photos = photos_.split(",");
        int kp = 0;
        while (kp < photos.length) {
            if (!photos[kp].equals(""))
                return true;
            kp++;
        }
        return false;
    }

    public boolean yaObservation() {
        // A saisie with photos but an empty observations text still counts as having an
        // observation.
        return ((!observations_.equals("")) || yaPhoto());
    }

    public int nbObservations() {
        String[] observations = Chaine.fields(",", observations_);
        return observations.length;
    }

    public int type() { return type_; }

    public String observation() { return observations_; }
    public void setObservations(String observations) { observations_ = observations; }

    public String photos() { return photos_; }

    public void supprimerPhoto(long idPhoto) {
        // Observations and photos are parsed together so the photo can be removed from the
        // observation that lists it; the deletion itself, given this saisie, is left to
        // Observations.deletePhoto.
        Observations observations = Observation.parseObservations(activite(), observations_, photos_);
        observations.deletePhoto(this, idPhoto);
    }
    public void setPhotos(String photos) { photos_ = photos; }

    public static String id_colonne(int type) {
        String nom = "id_element";
        // TYPE_ELEMENT (0) maps to id_element, and any other value, not only TYPE_ENSEMBLE, maps
        // to id_ensemble.
        if (type == TYPE_ELEMENT) nom = "id_element"; else nom = "id_ensemble";
        return nom;
    }

    /**
     * Counts the saisies rows whose element or ensemble column equals id, opening and closing a
     * connection of its own on each call; any count above zero means the row exists.
     */
    public static boolean exists(String path, long id, int type) {
        boolean existe = false;

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        String champ = id_colonne(type);
        SQLiteStatement requete = db.compileStatement("select count(*) from saisies where "+champ+" = ?");
        requete.bindLong(1, id);
        long nb = requete.simpleQueryForLong();
        existe = (nb > 0) ;

        db.close();

        return existe;
    }

    /**
     * Rewrites every column of the rows whose element or ensemble column equals
     * id_colonne_value(), not of the row with id_, so when no row matches nothing is written;
     * replace() checks exists() first for that reason.
     */
    public void update(){
        synchronized (Globale.dbMutex) {

            SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);

            String id_colonne = id_colonne(type_);
            long id_value = id_colonne_value();
            // Ten placeholders: nine column values, then the key value for the where clause at
            // position 10.
            SQLiteStatement requete = db.compileStatement("update saisies set date_saisie = ? , id_ensemble = ? ,  id_element = ? ,  valeur = ? ,  observations = ? ,  photos = ? ,  utilisateur = ? ,  transfered = ? ,  id_historique_saisie = ?  where "+id_colonne+" = ? ");
            requete.bindLong(1, date_saisie_);
            // The id column that does not match the type is bound to NULL, so a row never keeps
            // both ids through this method.
            if (type_ == TYPE_ELEMENT) {
                requete.bindNull(2);
                requete.bindLong(3, id_element_);
            } else {
                requete.bindLong(2, id_ensemble_);
                requete.bindNull(3);
            }
            if (valeur_ == null) requete.bindNull(4); else requete.bindString(4, valeur_);
            requete.bindString(5, observations_);
            requete.bindString(6, photos_);
            requete.bindString(7, jeton_);
            // Stores the current in-memory flag, so the 0 set by save() or the 1 set by transfer()
            // reaches the table.
            requete.bindLong(8, transfered_);
            requete.bindLong(9, id_historique_saisie_);
            requete.bindLong(10, id_value);
            requete.execute();

            db.close();
        }
    }

    /**
     * The new row id is read back into idSaisie(). timestamp and date_transfert always start at -1.
     */
    public void insert() {
        synchronized (Globale.dbMutex) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
            String colonne = id_colonne(type_);
            // Nine bound placeholders plus the two literal -1 values; the binding order below must
            // follow this column list.
            String requete = "insert into saisies (date_saisie, id_ensemble,  id_element,  valeur ,  observations ,  photos, timestamp, date_transfert, utilisateur, transfered, id_historique_saisie ) values (?, ?, ?, ?, ?, ?, -1, -1, ?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(requete);
            statement.bindLong(1, date_saisie_);

            if (type_ == TYPE_ELEMENT) {
                statement.bindNull(2);
                statement.bindLong(3, id_element_);
            } else {
                statement.bindLong(2, id_ensemble_);
                statement.bindNull(3);
            }
            if (valeur_ == null) statement.bindNull(4); else statement.bindString(4, valeur_);
            statement.bindString(5, observations_);
            statement.bindString(6, photos_);
            statement.bindString(7, jeton_);
            statement.bindLong(8, transfered_);
            statement.bindLong(9, id_historique_saisie_);
            // executeInsert returns the new row id, or -1 when the insert fails, and that value
            // becomes id_.
            id_ = statement.executeInsert();

            db.close();
        }
    }

    public long idSaisie() { return id_; }

    /**
     * Unboxes the id that belongs to the current type; the same value keys exists(), update() and
     * replace().
     */
    public long id_colonne_value() {
        long id_value;
        if (type_ == TYPE_ELEMENT)
            id_value = id_element_; else
            id_value = id_ensemble_;
        return id_value;
    }

    private static boolean existeSaisieNonTranferee(SQLiteDatabase db) {
        boolean existe = false;

        // NULL and values of zero or less both count as unsent, matching how importAllSaisies()
        // and load() read a NULL flag as 0.
        String requete = "select count(*) from saisies where transfered is NULL or transfered <= 0";
        SQLiteStatement statement = db.compileStatement(requete);
        long nombre = statement.simpleQueryForLong();
        existe = (nombre > 0);

        return existe;
    }

    private static boolean existeSaisiePhotoNonTranferee(SQLiteDatabase db) {
        boolean existe = false;

        // A date_transfert of zero or less marks a photo as unsent; transferSaisiesPhotos() sets
        // it to 1 after a successful upload.
        String requete = "select count(*) from saisies_photos where date_transfert <= 0";
        SQLiteStatement statement = db.compileStatement(requete);
        long nombre = statement.simpleQueryForLong();
        existe = (nombre > 0);

        return existe;
    }

    private static boolean existeSaisieImageNonTransferee(SQLiteDatabase db) {
        boolean existe = false;

        // Same rule for images, which transferSaisieImage() sets to 1 once uploaded.
        String requete = "select count(*) from saisies_images where date_transfert <= 0";
        SQLiteStatement statement = db.compileStatement(requete);
        long nombre = statement.simpleQueryForLong();
        existe = (nombre > 0);

        return existe;
    }

    /**
     * Checks saisies, then saisies_photos, then saisies_images on one connection; the || stops at
     * the first table that still has an unsent row.
     */
    public static boolean existeNonTransferee(ActiviteMemoriseeRef activite) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(activite.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
        boolean r = existeSaisieNonTranferee(db) || existeSaisiePhotoNonTranferee(db)
                    || existeSaisieImageNonTransferee(db);
        db.close();

        return r;
    }

    /**
     * An overload, not Object.equals: it matches only an element saisie whose element id equals
     * element.idElement().
     */
    public boolean equals(ElementRef element) {
        return (type() == TYPE_ELEMENT) && (id_colonne_value() == element.idElement());
    }

    /**
     * Matches only an ensemble saisie whose ensemble id equals ensemble.id().
     */
    public boolean equals(EnsembleRef ensemble) {
        return (type() == TYPE_ENSEMBLE) && (id_colonne_value() == ensemble.id());
    }

    /**
     * Linear scan that stops at the first saisie for the element; an empty list gives false.
     */
    public static boolean isInArray(ElementRef element, ArrayList<SaisieRef> saisies) {
        Iterator<SaisieRef> iterator = saisies.iterator();
        while (iterator.hasNext()) {
            SaisieRef saisie = iterator.next();
            if (saisie.equals(element))
                return true;
        }

        return false;
    }

    /**
     * Same scan for an ensemble saisie.
     */
    public static boolean isInArray(EnsembleRef ensemble, ArrayList<SaisieRef> saisies) {
        Iterator<SaisieRef> iterator = saisies.iterator();
        while (iterator.hasNext()) {
            SaisieRef saisie = iterator.next();
            if (saisie.equals(ensemble))
                return true;
        }

        return false;
    }

    /**
     * A recursive query walks organisation_activites downward: it starts with rows whose
     * id_ensemble is ensembleId, then keeps adding rows whose id_parent equals the id_ensemble of
     * a row already found. E.g. ensemble 5 holds ensemble 8, which holds element 42: the seed row
     * (5), then the row of 8 (parent 5), then the row of 42 (parent 8) are found, so a saisie on
     * element 42 gives true. A saisie on ensemble 5 also gives true, because the seed row itself
     * is counted.
     */
    public boolean isDescendantOf(long ensembleId) {
        // an unknown type is treated as a descendant
        boolean descendant = true;
        String condition;
        ActiviteMemoriseeRef act = activite();
        long actId = act.id_activite();
        String id_colonne;
        boolean bug = false;
        int type = type();
        if (type == TYPE_ELEMENT) {
            id_colonne = "id_element";
            // The id is appended straight into the SQL text as a where condition on the outer
            // query.
            id_colonne += " = " + id_colonne_value();
        } else
            if (type() == TYPE_ENSEMBLE) {
                id_colonne = "id_ensemble";
                id_colonne += " = " + id_colonne_value();
            } else {
                bug = true;
                id_colonne = "";
            }

        if (!bug) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(activite().sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
            condition = "select count(*) from (with recursive t as (";
            condition += " select o.id, o.id_parent, o.id_ensemble, o.id_element from organisation_activites o where o.id_ensemble = " + ensembleId;
            condition += " union all";
            condition += " select o.id, o.id_parent, o.id_ensemble, o.id_element from organisation_activites o, t where o.id_parent = t.id_ensemble";
            condition += "\n) select * from t) u where u." + id_colonne;
            SQLiteStatement statement = db.compileStatement(condition);
            long nombre = statement.simpleQueryForLong();
            db.close();
            descendant = (nombre > 0);
        }

        return descendant;
    }

    /**
     * True as soon as one saisie lies under ensembleId; each check runs one recursive query, so
     * the cost grows with the list size, and an empty list gives false.
     */
    public static boolean isAncestorOf(long ensembleId, ArrayList<SaisieRef> saisies) {
        boolean ancetre = false;
        Iterator<SaisieRef> iterator = saisies.iterator();
        while (iterator.hasNext()) {
            SaisieRef saisie = iterator.next();
            if (saisie.isDescendantOf(ensembleId)) {
                ancetre = true;
                break;
            }
        }

        return ancetre;
    }

    /**
     * Reads every row of the given file into new objects owned by activite; the file path is
     * passed separately and is not taken from the activity.
     */
    public static ArrayList<SaisieRef> importAllSaisies(String fichierSqliteFile, ActiviteMemoriseeRef activite) {
        ArrayList<SaisieRef> saisies = new ArrayList<SaisieRef>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(fichierSqliteFile, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("select id, date_saisie, valeur, observations, photos, id_element, id_ensemble, utilisateur, transfered, id_historique_saisie from saisies "
                ,new String[] { } );
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    SaisieRef saisie = new SaisieRef(activite);
                    saisie.id_          = c.getLong(0);
                    saisie.date_saisie_ = c.getLong(1);
                    saisie.valeur_      = c.getString(2);
                    saisie.observations_ = c.getString(3);
                    saisie.photos_      = c.getString(4);
                    // When both id columns are set the ensemble check runs last and wins; when
                    // both are NULL, type_ stays TYPE_ELEMENT with a null element id.
                    if (c.isNull(5)) saisie.id_element_ = null; else {
                        saisie.id_element_ = c.getLong(5);
                        saisie.type_ = TYPE_ELEMENT;
                    }
                    if (c.isNull(6)) saisie.id_ensemble_ = null; else {
                        saisie.id_ensemble_ = c.getLong(6);
                        saisie.type_ = TYPE_ENSEMBLE;
                    }
                    // A NULL utilisateur leaves jeton_ at its "" default.
                    if (!c.isNull(7)) saisie.jeton_ = c.getString(7);
                    if (c.isNull(8)) saisie.transfered_ = 0; else saisie.transfered_ = c.getInt(8);
                    if (c.isNull(9)) saisie.id_historique_saisie_ = -1; else saisie.id_historique_saisie_ = c.getLong(9);
                    saisies.add(saisie);
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        return saisies;
    }

    public static ArrayList<SaisieRef> getAllSaisies(ActiviteMemoriseeRef activite) {
        String fichierSqliteFile = activite.sqliteFile();
        return importAllSaisies(fichierSqliteFile, activite);
    }

    /**
     * The type and id are set before the query, so even when no row matches (false is returned)
     * the object is keyed for a later replace() to insert. Only the first matching row is read.
     */
    public boolean load(long id, int type){

        type_ = type;

        String id_colonne;
        id_colonne = id_colonne(type);
        if (type_ == TYPE_ELEMENT) {
            id_element_ = new Long(id); id_ensemble_ = null;
        } else {
            id_ensemble_ = new Long(id); id_element_ = null;
        }

        boolean existe = false;

        SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor c = db.rawQuery("select id, date_saisie, valeur, observations, photos, utilisateur, transfered, id_historique_saisie from saisies where "+id_colonne+" = ?"
                ,new String[] { ""+id } );

        if (c != null) {
            if (c.moveToFirst()) {
                id_ = c.getLong(0);
                date_saisie_ = c.getLong(1);
                valeur_ = c.getString(2);
                observations_ = c.getString(3);
                photos_ = c.getString(4);
                // A NULL user keeps jeton_ as it was, as importAllSaisies does.
                if (!c.isNull(5)) jeton_ = c.getString(5);
                if (c.isNull(6)) transfered_ = 0; else transfered_ = c.getInt(6);
                if (c.isNull(7)) id_historique_saisie_ = -1; else id_historique_saisie_ = c.getLong(7);
                existe = true;
            }
            c.close();
        }

        db.close();

        return existe;
    }

    /**
     * Repeated saves of the same element or ensemble rewrite the matching row instead of adding
     * another, because the choice between update() and insert() goes by that id and not by id_.
     */
    public void replace() {
        activite_.resetConsignationAccelerator();
        if (exists(activite_.sqliteFile(), id_colonne_value(), type_)) update(); else insert();
    }

    private void save() {
        save(true);
    }

    /**
     * The order matters: the sent flag is cleared before replace() so the written row is marked
     * unsent, and setPourcentage() runs only after the row is written. SaisieEnregistree is posted
     * only when send is true.
     */
    private void save(boolean send) {
        EventBus.getDefault().post(new Evenement.ActivitePermanenteNonSynchronisee());

        transfered_ = 0; // non transfere
        activite_.updatePourcentageAvancementModified(0);
        replace();
        activite().setPourcentage();
        if (send)
            EventBus.getDefault().post(new Evenement.SaisieEnregistree(this));
    }


    public void saveWithTokenAndTime(boolean sendMessage) {
        // enregistre la saisie en definissant l'heure et le jeton associes a cette saisie
        // on va avec ce couple pouvoir stocker et choisir une saisie a mettre en reference
        setDateSaisie(Temps.longYyyyMMddHHmmss());
        // The token is stored in the utilisateur column and sent with the transfer requests.
        setJeton(Globale.instance().jeton());
        save(sendMessage);
    }

    public void saveWithTokenAndTime() {
        saveWithTokenAndTime(true);
    }

    /**
     * Deletes by row id, which load(), importAllSaisies and insert() set. valeur_ becomes null, so
     * yaValeur() is false afterwards.
     */
    public void delete() {
        synchronized (Globale.dbMutex) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
            String requete = "delete from saisies where id = ?";
            SQLiteStatement statement = db.compileStatement(requete);
            statement.bindLong(1, id_);
            statement.execute();
            db.close();
            valeur_ = null;
        }
        // Posted after the lock is released and whether or not a row matched id_.
        EventBus.getDefault().post(new Evenement.SaisieSupprimee());
    }

    public boolean isHorsGamme() {
        // yaSaisie() queries the database, so only an element saisie with a stored row and a
        // non-empty value reaches the range check, which ElementRef.isHorsGamme does.
        if ( (type_ == TYPE_ELEMENT) && (yaSaisie()) && (yaValeur())) {
            ElementRef element = new ElementRef(activite_, id_element_);
            return element.isHorsGamme(valeur_);
        }
        return false;
    }

    /**
     * True only for a consignation activity, an element saisie whose element has state type, and a
     * value that sits at state index 0 of that element.
     */
    public boolean isConsignee() {
        if ((activite_.proprietes().consignation()) && (id_element_ != null)) {
            ElementRef element = new ElementRef(activite_, id_element_);
            if ((element.type() == ElementRef.TYPE_ETAT) && (element.etatIndex(valeur()) == 0))
                return true;
        }
        return false;
    }

    /**
     * Finds the parent ensemble of this element in the organisation, asks that ensemble for its
     * general consignation element, loads that element's saisie and reports whether it is
     * consigned. The connection opened here only serves findConsignationGeneraleInEnsemble; load()
     * opens its own.
     */
    public boolean isElementConsigneeGenerale() {
        String fichierSqlite = activite_.sqliteFile();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fichierSqlite, null, SQLiteDatabase.OPEN_READWRITE);

        boolean consignee = false;

        if (id_element_ != null) {
            OrganisationActivite organisation = new OrganisationActivite(activite_);
            if (organisation.loadElement(id_element_)) {
                Long consigneId = OrganisationActivite.findConsignationGeneraleInEnsemble(db, organisation.idParent());
                if (consigneId != null) {
                    SaisieRef saisie = new SaisieRef(activite_);
                    if (saisie.load(consigneId, TYPE_ELEMENT)) {
                        if (saisie.yaValeur()) {
                            if (saisie.isConsignee())
                                consignee = true;
                        }
                    }
                }
            }
        }
        db.close();

        return consignee;
    }

    /**
     * Same test as for an element, but the general consignation element is looked up directly in
     * this ensemble.
     */
    public boolean isEnsembleConsigneeGenerale() {
        String fichierSqlite = activite_.sqliteFile();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(fichierSqlite, null, SQLiteDatabase.OPEN_READWRITE);

        boolean consignee = false;

        if (id_ensemble_ != null) {
            Long consigneId = OrganisationActivite.findConsignationGeneraleInEnsemble(db, id_ensemble_);
            if (consigneId != null) {
                SaisieRef saisie = new SaisieRef(activite_);
                if (saisie.load(consigneId, TYPE_ELEMENT)) {
                    if (saisie.yaValeur()) {
                        if (saisie.isConsignee())
                            consignee = true;
                    }
                }
            }
        }
        db.close();

        return consignee;
    }

    /**
     * Returns true only when the row (if still unsent), the image and the photos all went through.
     * E.g. row sent, image sent, one photo failing gives false and leaves transfered_ at 0, so the
     * next call sends the row again. The whole call, network included, holds Globale.dbMutex; the
     * update() calls inside lock the same monitor again, which Java allows.
     */
    public boolean transfer(String urlSaisie, String urlPhoto, String urlImage) {
        synchronized (Globale.dbMutex) {
            boolean existeJetonCetteActivite = ((jeton_ != null) && (!jeton_.equals("")));
            // A missing token is replaced by the global one before anything is sent; it is written
            // to the table only by a later update().
            if (!(existeJetonCetteActivite))
                setJeton(Globale.instance().jeton());

            boolean temoinALeviterSiSucces, successVraiFaux, successPartiel;
            // A row already marked sent is not sent again, and the flag then skips the final
            // update().
            if (transfered_ <= 0) {
                successVraiFaux = transferSaisie(urlSaisie);
                temoinALeviterSiSucces = false;
            } else {
                temoinALeviterSiSucces = true;
                successVraiFaux = true;
            }
            // The non-short-circuit & makes the image and photo uploads run even after an earlier
            // failure.
            successVraiFaux = (successVraiFaux & transferSaisieImage(urlImage) & transferSaisiesPhotos(urlPhoto) );
            if (!temoinALeviterSiSucces && successVraiFaux) {
                transfered_ = 1;
                update();
            }
            return successVraiFaux;
        }
    }

    // renvoie true si succes sinon false
    protected boolean transferSaisie(String url) {
        long idHistoriqueSaisie;
        TransferSaisie saisie = new TransferSaisie(url, id_, jeton_, date_saisie_, activite_.id_activite(), id_ensemble_, id_element_, valeur_, observations_, photos_, activite_.instance());
        idHistoriqueSaisie = saisie.receiveResponse();
        boolean successVraiFaux;
        // Any response other than the ERROR sentinel counts as success.
        successVraiFaux = (idHistoriqueSaisie != TransferSaisie.ERROR);

        // Only permanent activities keep the server history id, and it is written at once through
        // update().
        if ((activite_.isPermanenteParProprietes()) && (successVraiFaux)) {
            id_historique_saisie_ = idHistoriqueSaisie;
            update();
        }
        return successVraiFaux;
    }

    /**
     * Goes through every photo id of every observation, uploading only photos with a
     * date_transfert of zero or less. Each success stores the server id and marks the photo sent
     * right away, so on the first failure the method returns false and earlier photos stay marked
     * while later ones wait for the next call.
     */
    protected boolean transferSaisiesPhotos(String url) {
        Observations observations = Observation.parseObservations(activite_, observations_, photos_);
        for (int k = 0; k < observations.size(); k++) {
            Observation observation = observations.get(k);
            ArrayList<Long> idPhotos = observation.idPhotos();
            for (int p = 0; p < idPhotos.size(); p++) {
                long id_photo = idPhotos.get(p);
                SaisiePhoto photo = new SaisiePhoto(activite_, id_photo);
                if (photo.dateTransfert() <= 0) {
                    photo.loadPhoto();
                    byte[] data = photo.data();
                    long idHistoriqueSaisiePhoto = new TransferSaisiePhoto(url, id_photo, jeton_, data, activite().instance(), id_element_, id_ensemble_).receiveResponse();
                    boolean transfere = (idHistoriqueSaisiePhoto != TransferSaisiePhoto.ERROR);
                    if (transfere) {
                        photo.setIdHistoriqueSaisiePhoto(idHistoriqueSaisiePhoto);
                        photo.setDateTransfert(1);
                        photo.save();
                    } else
                        return false;
                }
            }
        }

        return true;
    }

    protected boolean transferSaisieImage(String url) {
        boolean transfere = true;
        byte[] data;
        long idHistoriqueSaisieImage;

        // Only an element of image type is concerned; for any other saisie, or an empty value, the
        // method returns true.
        if ((type_ == TYPE_ELEMENT) && (new ElementRef(activite_, id_element_).type() == ElementRef.TYPE_IMAGE)) {
			if (yaValeur()) {
        		// For an image element, valeur_ holds the image id as text.
        		long id_image = Long.parseLong(valeur_);

        		SaisieImage image = new SaisieImage(activite_, id_image);
	        	// An image already marked sent is skipped and still counts as a success.
	        	if (image.dateTransfert() <= 0) {
	        		image.loadImage();
	        		data = image.data();
					idHistoriqueSaisieImage = new TransferSaisieImage(url, id_image, jeton_, data, activite_.instance(), id_element_).receiveResponse();
					transfere = (idHistoriqueSaisieImage != TransferSaisieImage.ERROR);
                    if (transfere) {
                        image.setIdHistoriqueSaisieImage(idHistoriqueSaisieImage);
                        image.setDateTransfert(1);
                        image.update();
                    }
	        	}
	        }
        }

        return transfere;
    }
}
