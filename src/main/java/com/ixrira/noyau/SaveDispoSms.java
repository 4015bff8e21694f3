/*
 * HTTP request that posts a token and a JSON availability text; it succeeds only when the reply,
 * once newlines are removed, is exactly OK.
 */
package com.ixrira.noyau;

import java.io.IOException;

public class SaveDispoSms extends HttpRequest<Boolean> {
    public   String jeton_;
    public   String jsonDispoSms_;

    public SaveDispoSms(String uri_dispo_sms, String jeton, String jsonDispoSms) {
        super(uri_dispo_sms);
        jeton_ = jeton; jsonDispoSms_ = jsonDispoSms;
    }

    @Override
    public void addMultipart() {
        try {
            this.writeParamData("jeton", jeton_);
            this.writeParamData("dispo", jsonDispoSms_);
        } catch (IOException e) {
                // A write failure is only printed and does not stop the request.
                e.printStackTrace();
        }
    }

    @Override
    public Boolean receiveResponse() {
        String contenuWeb = sendHttpRequest();
        String contenu = contenuWeb.replace("\n", "");
        return (contenu.equals("OK"));
    }
}
