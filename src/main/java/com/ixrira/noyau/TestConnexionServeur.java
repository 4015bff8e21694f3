/*
 * Probes the server with a request carrying no fields; receiveResponse is true only when the
 * reply, with newlines removed, is exactly "OK".
 */
package com.ixrira.noyau;

public class TestConnexionServeur extends HttpRequest<Boolean> {

    public TestConnexionServeur(String urlServeur) {
        super(urlServeur);
    }

    public void addMultipart() {

    }

    public Boolean receiveResponse() {
        String response = sendHttpRequest();
        response = response.replace("\n", "");
        if (response.equals("OK")) return true;
        return false;
    }

}
