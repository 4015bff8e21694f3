/*
 * Describes one jump rule read from JSON: a state value (etat) and a target id (cible). The nested
 * list builds these rules from a JSON array text and returns the target of the first rule whose
 * state matches.
 */
package com.ixrira.noyau;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Saut implements Serializable {
    public static final String FIELD_ETAT = "etat";
    public static final String FIELD_CIBLE = "cible";

    private String etat_;
    private Long cible_;

    public Saut() {
        etat_ = null; cible_ = null;
    }

    /**
     * Each field is read only when its key is present; a missing key, or a value that cannot be
     * read, leaves the field null after logging.
     */
    public Saut(JSONObject champsJson) {
        if (champsJson.has(FIELD_ETAT)) try {
            etat_ = champsJson.getString(FIELD_ETAT);
        } catch (JSONException e) {
            Log.i(Saut.class.getSimpleName(), "Impossible de lire le champs json " + FIELD_ETAT);
        }
        if (champsJson.has(FIELD_CIBLE)) try {
            cible_ = champsJson.getLong(FIELD_CIBLE);
        } catch (JSONException e) {
            Log.i(Saut.class.getSimpleName(), "Impossible de lire le chammps json " + FIELD_CIBLE);
        }
    }

    public String etat() { return etat_; }
    public Long cible() { return cible_; }

    public static class Liste extends ArrayList<Saut> {
        public Liste() {
            super();
        }

        /**
         * An empty string gives an empty list; any JSON error clears the whole list, so a partly
         * read array is not kept.
         */
        public Liste(String champsJson) {
           super();
            if (!champsJson.equals("")) try {
                JSONArray arrayJson = new JSONArray(champsJson);
                for (int k = 0; k < arrayJson.length(); k++) {
                    JSONObject saut = arrayJson.getJSONObject(k);
                    add(new Saut(saut));
                }
            }  catch (JSONException e) {
                clear();
            }
        }

        /**
         * The first entry whose etat matches wins; an entry without etat matches nothing. Returns
         * null when none matches.
         */
        public Long cible(String etat) {
            for (int k = 0; k < size(); k++) {
                Saut saut = get(k);
                if (saut.etat() != null && saut.etat().equals(etat))
                    return saut.cible();
            }

            return null;
        }
    }

}
