/*
 * Uploads photo bytes for one saisie as a file part named "fichier", together with the saisie id,
 * token, instance and one target id. The target is the element id if present, otherwise the
 * ensemble id. receiveResponse accepts only "photo,<id>,<instance>,<number>" with id and instance
 * matching those sent, and returns the number; any other reply yields ERROR.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class TransferSaisiePhoto extends HttpRequest<Long> {

    public static final long ERROR = -2;

    private long id_;
    private String jeton_;
    private byte[] photoData_;
    private long instance_;
    private Long id_element_;
    private Long id_ensemble_;

    public TransferSaisiePhoto(String urlServeur, long id, String jeton,
                               byte[] photoData, long instance, Long id_element,
                               Long id_ensemble) {

        super(urlServeur);

        id_ = id;
        jeton_ = jeton;
        photoData_ = photoData;
        instance_ = instance;
        id_element_ = id_element;
        id_ensemble_ = id_ensemble;
    }

    public void addMultipart() {
        try {

            writeParamData("id", "" + id_);
            writeParamData("jeton", jeton_);
            writeParamData("timestamp", "" + instance_);

            // At most one target is sent: the element id wins when both are set, and when both are
            // null no target field is written.
            if (id_element_ != null) writeParamData("id_element", "" + id_element_);
            else if (id_ensemble_ != null) writeParamData("id_ensemble", "" + id_ensemble_);

            addFilePart("fichier", "fichier", photoData_);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public Long receiveResponse() {

        String response = sendHttpRequest();
        response = response.replace("\n", "");

        long numero = ERROR;

        String[] r = Chaine.fields(",", response);

        if (r.length >= 4) {
            String entete = r[0];
            String id = r[1];
            String time = r[2];
            String num = r[3];

            // The header must be "photo", so a reply meant for an image upload is rejected here.
            if (entete.equals("photo")) {

                // These parses sit outside the try, so a non-numeric id or instance raises
                // NumberFormatException instead of returning ERROR.
                long receivedId = Long.parseLong(id);
                long receivedInstance = Long.parseLong(time);

                if (receivedId == id_ && receivedInstance == instance_) {
                    try {
                        numero = Long.parseLong(num);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        numero = ERROR;
                    }
                }
            }
        }

        return numero;
    }
}
