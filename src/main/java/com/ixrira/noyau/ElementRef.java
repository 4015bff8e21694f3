/*
 * Describes one element of an activity, loaded from the elements table of the activity's SQLite
 * file when constructed. The element's kind comes from its etats text: a leading tag before a pipe
 * selects a specialised type, a comma list means a state choice, and empty text means a numeric
 * value. Accessors parse the second pipe field for type-specific data and check entered values
 * against numeric bounds or deviation states. A previous value can be written back or copied
 * between databases. Select lists are read from etats_ecart only on first use.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ElementRef implements Serializable {
    
    // Différentes sortes d'éléments gérées:
    public final static String TAG_STATIQUE = "&statique";
    /**
     * Tags are compared with the first pipe-separated field of etats. In "&image|42" the prefix is
     * "&image", and imageId then parses 42.
     */
    public final static String TAG_TEXTE1 = "&texte1";
    public final static String TAG_COMPTEUR_TEMPS1 = "&compteur_temps1";
    public final static String TAG_ETAT_MULTIPLE = "&etat_multiple";
    public final static String TAG_COORDONNEES_GPS = "&coordonnees_gps";
    public final static String TAG_IMAGE = "&image";
    public final static String TAG_STOCKAGE = "&stockage";
    public final static String TAG_RFID = "&rfid";
    public final static String TAG_CODE_BARRE_1D = "&code_barre_1d";
    public final static String TAG_TEXTE_NFC = "&texte_nfc";
    public final static String TAG_TEXTE_CODE_BARRE_1D = "&texte_code_barre_1d";
    public final static String TAG_SELECT = "&select";
    public final static String TAG_SAUT = "&saut";
    public final static String TAG_DATE = "&date";
    public final static String TAG_HEURE = "&heure";

    /**
     * These codes are returned by type(). They are not contiguous: there is no 7, and RFID is 8.
     */
    public final static int TYPE_VALEUR = 0;
    public final static int TYPE_ETAT = 1;
    public final static int TYPE_ETAT_MULTIPLE = 2;
    public final static int TYPE_COMPTEUR_TEMPS1 = 3;
    public final static int TYPE_TEXTE1 = 4;
    public final static int TYPE_STATIQUE = 5;
    public final static int TYPE_IMAGE = 6;
    public final static int TYPE_STOCKAGE = 9;
    public final static int TYPE_SELECT = 10;
    public final static int TYPE_SAUT = 11;
    public final static int TYPE_COORDONNEES_GPS = 12;
    public final static int TYPE_ELEMENT_CODE_BARRE_1D = 13;
    public final static int TYPE_ELEMENT_TEXTE_CODE_BARRE_1D = 14;
    public final static int TYPE_ELEMENT_TEXTE_NFC = 15;
    public final static int TYPE_ELEMENT_DATE = 16;
    public final static int TYPE_ELEMENT_HEURE = 17;
    public final static int TYPE_RFID = 8;

    private ActiviteMemoriseeRef activite_;
    private long id_element_;
    private String nom_;
    private int precision_;
    private String etats_;
    /**
     * Holds either a comma list of deviation states or, for jump elements, the text given to
     * Saut.Liste. For select elements it stays empty after loading and holds the JSON only briefly
     * while liste() parses it.
     */
    private String etats_ecart_ = "";
    private String instructions_;
    private Double valeurMini_;
    private Double valeurMaxi_;
    private int envoi_sms = 0;
    /**
     * Set only for TYPE_SAUT elements whose etats_ecart column is not NULL.
     */
    private Saut.Liste sauts_ = null;
    private String valeur_precedente_ = null;
    
    /**
     * Stays -1 when the element row is missing or etats matches no rule.
     */
    private int type_ = -1;
    /**
     * Built on the first call to liste() and reused afterwards.
     */
    private ArrayList<String> liste_ = null;

    public ElementRef(ActiviteMemoriseeRef activite, long id_element) {
        activite_ = activite;
        id_element_ = id_element;
        // getType reads etats_, so it can only run after initAttributes has filled it. On a
        // missing row type_ keeps -1.
        if (initAttributes()) {
            type_ = getType();
        }
    }
    
    public Saut.Liste sauts() {
        
        return sauts_;
    }
  
    // null si l'élément n'est pas trouvé dans l'organisation de l'activité
    public OrganisationActivite organisationActivite() {
        
        // Builds a new organisation on each call. loadElement reports whether this element id is
        // found in it.
        OrganisationActivite res = new OrganisationActivite(activite());
        boolean trouve = res.loadElement(idElement());
        if (!trouve) res = null;
        return res;
    }
 
    public String valeurPrecedente() {
        
        return valeur_precedente_;
    }

    private static void updateValeurPrecedente(String bddPath, long idElement, String valeur) {
        // Each call opens and closes its own connection, so copyValeursPrecedentes reopens the
        // target database once per row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(bddPath, null, SQLiteDatabase.OPEN_READWRITE);

        SQLiteStatement requete = db.compileStatement("update elements set valeur_precedente = ? where id_element = ?");
        if (valeur == null) {
            // A null value is stored as SQL NULL rather than as text.
            requete.bindNull(1);
        } else {
            requete.bindString(1, valeur);
        }
        requete.bindLong(2, idElement);
        requete.execute();

        db.close();
    }

    // Recopie les valeurs précédentes de la base bddPath vers la base bddPathCible
    public static void copyValeursPrecedentes(String bddPath, String bddPathCible) {

        SQLiteDatabase db = SQLiteDatabase.openDatabase(bddPath, null, SQLiteDatabase.OPEN_READWRITE);

        // Every row of elements is copied, matched on id_element. Ids absent from the target
        // database update nothing.
        Cursor curs = db.rawQuery("select id_element, valeur_precedente from elements", new String[0]);
        if (curs != null) {
            if (curs.moveToFirst()) {
                do {
                    long idElement = curs.getLong(0);
                    // NULL is carried across as null, not as an empty string.
                    String valeur = (!curs.isNull(1)) ? curs.getString(1) : null;
                    updateValeurPrecedente(bddPathCible, idElement, valeur);

                } while (curs.moveToNext());
            }
            curs.close();
        }
        db.close();
    }

    public void updateValeurPrecedente() {

        // Writes the in-memory value to the database; setValeurPrecedente alone changes only the
        // field.
        updateValeurPrecedente(activite_.sqliteFile(), id_element_, valeur_precedente_);
    }

    public void setValeurPrecedente(String valeur) {
        
        valeur_precedente_ = valeur;
    }

    public int type() {
        
        return type_;
    }
    
    public boolean yaMini() {
        
        return (valeurMini_ != null);
    }
 
    public boolean yaMaxi() {
        
        return (valeurMaxi_ != null);
    }
 
    public String borneMini() {
        if (yaMini()) {
            // The bound is formatted with the element's precision. "N/A" is returned when the
            // column was NULL.
            return Nombre.toStringPrecision(valeurMini_, precision_);
        } else {
            return "N/A";
        }
    }
    
    public String borneMaxi() {
        if (yaMaxi()) {
            return Nombre.toStringPrecision(valeurMaxi_, precision_);
        } else {
            return "N/A";
        }
    }
 
    // Le type est déduit du préfixe de etats_, sinon de la présence d'une liste d'états
    private int getType() {
        
        String[] etatsDecomposes = Chaine.fields("\\|", etats_);
        // A tag match takes priority over the comma rules below. Any etats whose first pipe field
        // is a known tag gets that tag's type.
        if (etatsDecomposes.length > 0) {
            String prefixe = etatsDecomposes[0];
            if (prefixe.equals(TAG_COMPTEUR_TEMPS1)) {
                return TYPE_COMPTEUR_TEMPS1;
            } else if (prefixe.equals(TAG_DATE)) {
                return TYPE_ELEMENT_DATE;
            } else if (prefixe.equals(TAG_HEURE)) {
                return TYPE_ELEMENT_HEURE;
            } else if (prefixe.equals(TAG_ETAT_MULTIPLE)) {
                return TYPE_ETAT_MULTIPLE;
            } else if (prefixe.equals(TAG_TEXTE1)) {
                return TYPE_TEXTE1;
            } else if (prefixe.equals(TAG_COORDONNEES_GPS)) {
                return TYPE_COORDONNEES_GPS;
            } else if (prefixe.equals(TAG_STATIQUE)) {
                return TYPE_STATIQUE;
            } else if (prefixe.equals(TAG_RFID)) {
                return TYPE_RFID;
            } else if (prefixe.equals(TAG_CODE_BARRE_1D)) {
                return TYPE_ELEMENT_CODE_BARRE_1D;
            } else if (prefixe.equals(TAG_TEXTE_NFC)) {
                return TYPE_ELEMENT_TEXTE_NFC;
            } else if (prefixe.equals(TAG_TEXTE_CODE_BARRE_1D)) {
                return TYPE_ELEMENT_TEXTE_CODE_BARRE_1D;
            } else if (prefixe.equals(TAG_IMAGE)) {
                return TYPE_IMAGE;
            } else if (prefixe.equals(TAG_STOCKAGE)) {
                return TYPE_STOCKAGE;
            } else if (prefixe.equals(TAG_SELECT)) {
                return TYPE_SELECT;
            } else if (prefixe.equals(TAG_SAUT)) {
                return TYPE_SAUT;
            }
        }

        // Fallback for untagged text. "on,off" has two comma fields and gives TYPE_ETAT, "" gives
        // TYPE_VALEUR, and a single word such as "on" matches neither and gives -1.
        String ss[] = Chaine.fields(",", etats_);
        if (ss.length >= 2) {
            return TYPE_ETAT;
        } else if (etats_.equals("")) {
            return TYPE_VALEUR;
        }
        
        return -1;
    }

    public long idElement() {

        return id_element_;
    }

    public ActiviteMemoriseeRef activite() {

        return activite_;
    }

    public String nom() {

        return nom_;
    }

    public int precision() {

        return precision_;
    }

    public String etats() {
    
        String res = "";
        // For TYPE_ETAT the whole etats text is the list. For TYPE_ETAT_MULTIPLE it is the second
        // pipe field, so "&etat_multiple|a,b,c" gives "a,b,c". Every other type gets "".
        if (type_ == TYPE_ETAT) {
            res = etats_;
        } else if (type_ == TYPE_ETAT_MULTIPLE) {
            String etatsMultiplesDecomposes[] = Chaine.fields("\\|", etats_);
            if (etatsMultiplesDecomposes.length >= 2) {
                res = etatsMultiplesDecomposes[1];
            }
        }
        
        return res;
    }
    
    public String infoStatique() {

        String res = "";
        if (type_ == TYPE_STATIQUE) {
            String infoDecomposee[] = Chaine.fields("\\|", etats_);
            if (infoDecomposee.length >= 2) {
                res = infoDecomposee[1];
            }
        }
        
        return res;
    }
    
    public String rfidSerialNumber() {

        String res = "";
        if (type_ == TYPE_RFID) {
            String infoDecomposee[] = Chaine.fields("\\|", etats_);
            if (infoDecomposee.length >= 2) {
                // Colons are removed, so "AB:CD" becomes "ABCD".
                res = infoDecomposee[1].replace(":", "");
            }
        }
        
        return res;
    }
    
    public String codeBarre1D() {

        String res = "";
        if (type_ == TYPE_ELEMENT_CODE_BARRE_1D) {
            String infoDecomposee[] = Chaine.fields("\\|", etats_);
            if (infoDecomposee.length >= 2) {
                res = infoDecomposee[1];
            }
        }
        
        return res;
    }

    public long imageId() {

        long res = -1;
        if (type_ == TYPE_IMAGE) {
            String infoDecomposee[] = Chaine.fields("\\|", etats_);
            if (infoDecomposee.length >= 2) {
                // Long.parseLong throws NumberFormatException when the second field is not an
                // integer. The result -1 means a non-image element or a missing field.
                res = Long.parseLong(infoDecomposee[1]);
            }
        }
        
        return res;
    }
    
    public String instructions() {
        
        return instructions_;
    }
    
    public String etatsEcart() {
        
        return etats_ecart_;
    }

    // Pour un élément select, la liste JSON n'est pas gardée en mémoire à l'initialisation: on la relit ici
    private boolean loadListeFromBDD() {

        // The column is reread only when etats_ecart_ is empty and the element is a select. The
        // return value reports the emptiness check alone.
        boolean listeUtile = (etats_ecart_ == null || etats_ecart_.equals(""));
        
        if (listeUtile && type_ == TYPE_SELECT) {
            SQLiteDatabase liaisons = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);
            // The id is bound as a string, as SQLiteDatabase.rawQuery only takes string arguments.
            Cursor curs = liaisons.rawQuery("select etats_ecart from elements where id_element = ?", new String[]{""+id_element_});
            if (curs != null) {
                if (curs.moveToFirst() && !curs.isNull(0)) {
                    etats_ecart_ = curs.getString(0);
                }
                curs.close();
            }
            liaisons.close();
        }
        return listeUtile;
    }
    
    public ArrayList<String> liste() {

        // For any type other than select the cached list stays empty.
        if (liste_ == null) {
            liste_ = new ArrayList<String>();
            
            loadListeFromBDD();
            
            if (type_ == TYPE_SELECT) {
                try {
                    // Null array entries are skipped. Malformed JSON is only logged, which keeps
                    // any entries added before the parse error.
                    JSONArray champ = new JSONArray(etats_ecart_);
                    for (int i = 0; i < champ.length(); i++) {
                        if (!champ.isNull(i)) {
                            String value = champ.getString(i);
                            liste_.add(value);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("ElementRef", "json list exception");
                }
                // After parsing, the JSON text is dropped from memory, so etatEstEnEcart on a
                // select element sees an empty deviation list.
                etats_ecart_ = "";
            }
        }

        return liste_;
    }

    private Double mini() {

        return valeurMini_;
    }

    private Double maxi() {

        return valeurMaxi_;
    }

    private boolean initAttributes() {

        boolean status = false;

        // The database is opened read-write although only a select runs, and it is closed before
        // returning.
        SQLiteDatabase elements = SQLiteDatabase.openDatabase(activite_.sqliteFile(), null, SQLiteDatabase.OPEN_READWRITE);

        Cursor curs = elements.rawQuery("select description, precision, etats, mini, maxi, instructions, etats_ecart, envoi_sms, valeur_precedente from elements where id_element = ?", new String[]{""+id_element_});
        if (curs != null) {
            if (curs.moveToFirst()) {
                nom_ = curs.getString(0);
                precision_ = curs.getInt(1);
                etats_ = curs.getString(2);
                if (!curs.isNull(3)) valeurMini_ = curs.getDouble(3);
                if (!curs.isNull(4)) valeurMaxi_ = curs.getDouble(4);
                instructions_ = curs.getString(5);

                if (!curs.isNull(6)) {
                    // type_ is not set yet, so the type is computed locally. This works because
                    // etats_ was assigned just above.
                    int typeElement = getType();
                    // Select lists are not kept here; liste() rereads them from the database when
                    // first needed.
                    if (typeElement != TYPE_SELECT) {
                        etats_ecart_ = curs.getString(6);
                    }
                    if (typeElement == TYPE_SAUT) {
                        // Jump rules are parsed from the etats_ecart text stored just above.
                        sauts_ = new Saut.Liste(etats_ecart_);
                    }
                }

                // Any non-zero value makes envoiSms() return true.
                envoi_sms = curs.getInt(7);
                if (!curs.isNull(8)) {
                    valeur_precedente_ = curs.getString(8);
                }
                // Without a matching row this stays false, and the constructor leaves type_ at -1.
                status = true;
            }
            curs.close();
        }
        
        elements.close();
        
        return status;
    }
    
    public boolean envoiSms() {
        
        return (envoi_sms != 0);
    }
    
    // Une valeur numérique illisible est considérée hors gamme
    public boolean isHorsGamme(String valeur) {
        
        boolean res = false;
        
        // Stockage is checked like a plain value. With mini 0 and maxi 10, "12" and "abc" are out
        // of range and "5" is not. Every type not handled in these branches, such as text or
        // select, is never out of range.
        if (type_ == TYPE_VALEUR || type_ == TYPE_STOCKAGE) {
            try {
                double x = Double.parseDouble(valeur);
                if (yaMini() && x < valeurMini_) res = true;
                if (yaMaxi() && x > valeurMaxi_) res = true;
            } catch (NumberFormatException e) {
                res = true;
            }
        } else {
            if (type_ == TYPE_ETAT) {
                res = etatEstEnEcart(valeur);
            } else if (type_ == TYPE_ETAT_MULTIPLE) {
                res = etatsMultiplesEnEcart(valeur);
            }
        }
        
        return res;
    }
    
    public boolean etatEstEnEcart(String etat) {
        
        // The state must match one entry of the deviation list exactly.
        ArrayList<String> etatsEcart = Chaine.fieldsArray(",", etats_ecart_);
        return (etatsEcart.indexOf(etat) >= 0);
    }

    public boolean etatsMultiplesEnEcart(String etatsMultiples) {
        
        // Returns true as soon as any one selected state is a deviation state. "a,c" checked
        // against the deviation list "c" gives true.
        ArrayList<String> etats = Chaine.fieldsArray(",", etatsMultiples);
        for (int i = 0; i < etats.size(); i++) {
            if (etatEstEnEcart(etats.get(i))) return true;
        }
        return false;
    }

    public int etatIndex(String etat) {
        
        // Returns the position in the known state list, or -1 when the state is absent or the type
        // has no state list.
        ArrayList<String> etatsConnus = Chaine.fieldsArray(",", etats());
        return etatsConnus.indexOf(etat);
    }

    public ArrayList<Integer> etatIndexes(String etatsMultiples) {
        
        ArrayList<String> etats = Chaine.fieldsArray(",", etatsMultiples);
        ArrayList<String> etatsConnus = Chaine.fieldsArray(",", etats());
        ArrayList<Integer> res = new ArrayList<Integer>();
        for (int i = 0; i < etats.size(); i++) {
            // Unknown states are dropped, so the result can be shorter than the input. Its order
            // follows the input.
            int etatInd = etatsConnus.indexOf(etats.get(i));
            if (etatInd >= 0) {
                res.add(etatInd);
            }
        }
        return res;
    }
    
    public boolean isConsignationGenerale() {
        
        // The range is inclusive between the two general-lockout constants, so it relies on all
        // general codes lying between them.
        return (precision_ >= Configuration.CONSIGNATION_GENERALE_ELECTRIQUE && precision_ <= Configuration.CONSIGNATION_GENERALE_PNEUMATIQUE);
    }
    
    // La précision code le type de consignation: 1..4, ou 1985..1988 pour une consignation générale
    public String textePopupConsignation() {

        int idPrecision = precision();
        OptionActivite options = activite_.proprietes();
        // Each lockout kind accepts both its per-element code and its general code. Any other
        // precision gives "".
        if (idPrecision == Configuration.ID_CONSIGNATION_ELECTRIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_ELECTRIQUE) {
            return options.textePopupConsignationElectrique();
        } else if (idPrecision == Configuration.ID_CONSIGNATION_HYDRAULIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_HYDRAULIQUE) {
            return options.textePopupConsignationHydraulique();
        } else if (idPrecision == Configuration.ID_CONSIGNATION_MECANIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_MECANIQUE) {
            return options.textePopupConsignationMecanique();
        } else if (idPrecision == Configuration.ID_CONSIGNATION_PNEUMATIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_PNEUMATIQUE) {
            return options.textePopupConsignationPneumatique();
        }
        
        return "";
    }
    
    public String typeConsignationString(Context context) {
        
        int idPrecision = precision();
        if (idPrecision == Configuration.ID_CONSIGNATION_ELECTRIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_ELECTRIQUE) {
            // Uses the same mapping as textePopupConsignation, but returns a localized label from
            // the app resources.
            return context.getString(R.string.electrical_lockout_type);
        } else if (idPrecision == Configuration.ID_CONSIGNATION_HYDRAULIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_HYDRAULIQUE) {
            return context.getString(R.string.hydraulic_lockout_type);
        } else if (idPrecision == Configuration.ID_CONSIGNATION_MECANIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_MECANIQUE) {
            return context.getString(R.string.mechanical_lockout_type);
        } else if (idPrecision == Configuration.ID_CONSIGNATION_PNEUMATIQUE || idPrecision == Configuration.CONSIGNATION_GENERALE_PNEUMATIQUE) {
            return context.getString(R.string.pneumatic_lockout_type);
        }
        
        return "";
    }
}
