/*
 * Sends a request to finish one activity instance. addMultipart writes the token, the activity id
 * and the instance (under the field name "timestamp") as form fields. receiveResponse sends the
 * request and returns true only when the body, with newlines removed, is exactly "OK".
 */
package com.ixrira.noyau;

import java.io.IOException;

public class TerminerActivite extends HttpRequest<Boolean> {

    private String jeton_;
    private long id_activite_;
    private long instance_;

    public TerminerActivite(String urlServeur, String jeton, long id_activite,
                            long instance) {

        super(urlServeur);

        jeton_ = jeton;
        id_activite_ = id_activite;
        instance_ = instance;
    }

    /**
     * An IOException while writing a field is only printed, not rethrown, so the caller is not
     * told about it.
     */
    public void addMultipart() {

        try {
            writeParamData("jeton", jeton_);
            writeParamData("id_activite", "" + id_activite_);
            writeParamData("timestamp", "" + instance_);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public Boolean receiveResponse() {
        String response = sendHttpRequest();
        response = response.replace("\n", "");
        return (response.equals("OK"));
    }

}
