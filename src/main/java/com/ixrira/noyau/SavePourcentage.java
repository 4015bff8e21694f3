/*
 * HTTP request that sends a progress percentage for one activity instance with the user token. It
 * succeeds only when the reply, once newlines are removed, is exactly OK.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class SavePourcentage extends HttpRequest<Boolean> {
    private int pourcentage_;
    private String jeton_;
    private long id_activite_;
    private long instance_;

    public SavePourcentage(String uri_pourcentage, int pourcentage, String jeton, long id_activite, long instance) {
        super(uri_pourcentage);
        pourcentage_ = pourcentage;
        jeton_ = jeton;
        id_activite_ = id_activite;
        instance_ = instance;
    }

    @Override
    public void addMultipart() {
        try {
            // Numbers are sent as decimal text, e.g. 75 becomes "75".
            this.writeParamData("pourcentage", "" + pourcentage_);
            this.writeParamData("jeton", jeton_);
            this.writeParamData("id_activite", "" + id_activite_);
            this.writeParamData("id_instance", "" + instance_);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean receiveResponse() {
        String ret = sendHttpRequest().replace("\n", "");
        return ret.equals("OK") ;
    }
}
