/*
 * Uploads image bytes for one saisie as a file part named "fichier", sent with the saisie id,
 * token, instance and element id as form fields. receiveResponse accepts only a reply
 * "image,<id>,<instance>,<number>" whose id and instance both match what was sent, and returns the
 * number. Anything else yields ERROR.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class TransferSaisieImage extends HttpRequest<Long> {

    public static final long ERROR = -2;

    private long id_;
    private String jeton_;
    private byte[] imageData_;
    private long instance_;
    private long id_element_;

    public TransferSaisieImage(String urlServeur, long id, String jeton,
                               byte[] imageData, long instance, long id_element) {

        super(urlServeur);

        id_ = id;
        jeton_ = jeton;
        imageData_ = imageData;
        instance_ = instance;
        id_element_ = id_element;
    }

    public void addMultipart() {
        try {

            writeParamData("id", "" + id_);
            writeParamData("jeton", jeton_);
            writeParamData("timestamp", "" + instance_);
            writeParamData("id_element", "" + id_element_);

            addFilePart("fichier", "fichier", imageData_);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public Long receiveResponse() {

        String response = sendHttpRequest();
        response = response.replace("\n", "");

        long numero = ERROR;

        String[] r = Chaine.fields(",", response);

        // Example: with id 7 and instance 1000 sent, the reply "image,7,1000,42" returns 42, while
        // "image,7,999,42" returns ERROR.
        if (r.length >= 4) {
            String entete = r[0];
            String id = r[1];
            String time = r[2];
            String num = r[3];

            if (entete.equals("image")) {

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
