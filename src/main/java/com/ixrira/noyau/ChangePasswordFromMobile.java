/*
 * Posts the token and an already hashed password to the password-change URL, and reports whether
 * the server answered OK.
 */
package com.ixrira.noyau;

import java.io.IOException;

/**
 * Sends the md5 of the new (lowercased) password; the reply "OK" means success.
 */
public class ChangePasswordFromMobile extends HttpRequest<Boolean> {
    private String jeton_;
    private String password_;

    public ChangePasswordFromMobile(String url, String jeton, String pwdMd5) {
        super(url);
        jeton_ = jeton;
        password_ = pwdMd5;
    }

    @Override
    public void addMultipart() {
        try {
            writeParamData("jeton", jeton_);
            writeParamData("password", password_);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean receiveResponse() {
        // Newlines are removed so that "OK\n" counts as success. A failed request returns "" and
        // so gives false.
        String ret = sendHttpRequest().replace("\n", "");
        return ret.equals("OK");
    }
}
