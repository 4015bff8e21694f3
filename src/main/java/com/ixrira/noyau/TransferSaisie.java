/*
 * Uploads one saisie as multipart form fields and reads back the number the server assigned to it.
 * receiveResponse expects a comma-separated reply "saisie,<id>,<number>" whose id matches the one
 * sent. Any other shape, header or id gives ERROR, which is logged.
 */
package com.ixrira.noyau;

import android.util.Log;

import java.io.IOException;

public class TransferSaisie extends HttpRequest<Long> {

    /**
     * Returned by receiveResponse when the reply is malformed, does not match this saisie, or
     * carries a number that cannot be parsed.
     */
    public static final long ERROR = -2;

    private long id_;
    private String jeton_;
    private long date_saisie_;
    private long id_activite_;
    private Long id_ensemble_;
    private Long id_element_;
    private String valeur_;
    private String observations_;
    private String photos_;
    private long instance_;

    private String reponse_;

    public TransferSaisie(String urlServeur, long id, String jeton, long date_saisie,
                          long id_activite, Long id_ensemble, Long id_element, String valeur, String observations,
                          String photos, long instance) {

        super(urlServeur);

        id_ = id;
        jeton_ = jeton;
        date_saisie_ = date_saisie;
        id_activite_ = id_activite;
        id_ensemble_ = id_ensemble;
        id_element_ = id_element;
        valeur_ = valeur;
        observations_ = observations;
        photos_ = photos;
        instance_ = instance;
    }

    public void addMultipart() {
        try {

            writeParamData("id", "" + id_);
            writeParamData("jeton", jeton_);
            writeParamData("date_saisie", "" + date_saisie_);
            writeParamData("id_activite", "" + id_activite_);
            // A null ensemble or element id is still sent, as an empty string.
            writeParamData("id_ensemble", (id_ensemble_ == null ? "" : id_ensemble_.toString()));
            writeParamData("id_element", (id_element_ == null ? "" : id_element_.toString()));
            writeParamData("valeur", valeur_);
            writeParamData("observations", observations_);
            writeParamData("photos", photos_);
            writeParamData("timestamp", "" + instance_);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public Long receiveResponse() {

        reponse_ = sendHttpRequest();

        // Newlines are stripped so that a trailing line break does not stay attached to the last
        // field.
        reponse_ = reponse_.replace("\n", "");

        long numero = ERROR;

        String[] r = Chaine.fields(",", reponse_);

        // A reply with fewer than three fields leaves numero at ERROR, and any fields after the
        // third are ignored.
        if (r.length >= 3) {

            String entete = r[0];
            String id = r[1];
            String num = r[2];

            // Only parsing of the number is guarded; a non-numeric id field raises
            // NumberFormatException to the caller.
            if (entete.equals("saisie") && Long.parseLong(id) == id_) {
                try {
                    numero = Long.parseLong(num);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    numero = ERROR;
                }
            }
        }

        if (numero == ERROR) Log.i("ERREUR", "saisie erreur envoi");

        return numero;
    }
}
