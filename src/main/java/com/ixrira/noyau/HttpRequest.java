/*
 * Base for the app's server calls: a subclass writes its fields in addMultipart() and reads the
 * reply in receiveResponse(), through sendHttpRequest() or downloadFile(). connecter() buffers the
 * whole multipart body in memory, then opens the connection and streams the body with a fixed
 * length. corps_ exists only while addMultipart() runs, so the write helpers fail outside it. Both
 * readers turn an IOException or a non-2xx status into an empty result, and disconnect any
 * connection they opened.
 */
package com.ixrira.noyau;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * multipart/form-data POST. Each sendHttpRequest()/downloadFile() call is one complete request:
 * it runs addMultipart() itself, so the same object can be sent again.
 */
public abstract class HttpRequest<T> implements HttpMultipart<T> {
    private static final String CRLF = "\r\n";

    protected String url_;
    private String boundary_;
    /**
     * Non-null only while connecter() runs addMultipart(); being a single field, it lets one
     * object build only one request at a time.
     */
    private ByteArrayOutputStream corps_ = null;

    public HttpRequest(String url) {
        url_ = url;
        // One random boundary is made per object and reused by every request that object sends.
        boundary_ = "----" + UUID.randomUUID().toString();
    }

    public T send() {
        return receiveResponse();
    }

    protected void writeParamData(String name, String value) throws IOException {
        // A null value is sent as an empty field.
        ecrire("--" + boundary_ + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    protected void addFilePart(String field, String fileName, byte[] data) throws IOException {
        ecrire("--" + boundary_ + CRLF + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF);
        // Outside addMultipart(), the header write above already throws IOException, so this line
        // only runs with a live body.
        corps_.write(data);
        ecrire(CRLF);
    }

    private void ecrire(String s) throws IOException {
        if (corps_ == null)
            throw new IOException("No request in progress");
        corps_.write(s.getBytes("UTF-8"));
    }

    // Builds the body with addMultipart(), then connects. GET when allowed and no part was written.
    private HttpURLConnection connecter(boolean getSiVide) throws IOException {
        // A fresh buffer for each call is what lets the same object send again.
        corps_ = new ByteArrayOutputStream();
        byte[] corps;
        try {
            addMultipart();
            // Only downloadFile() asks for this: when no part was written, the request is a plain
            // GET with no body or Content-Type. sendHttpRequest() always posts at least the
            // closing boundary.
            if (getSiVide && corps_.size() == 0) {
                corps = null;
            } else {
                ecrire("--" + boundary_ + "--" + CRLF);
                corps = corps_.toByteArray();
            }
        } finally {
            // Cleared in finally, so an exception in addMultipart() leaves no half-built body
            // behind.
            corps_ = null;
        }

        HttpURLConnection connexion = (HttpURLConnection) new URL(url_).openConnection();
        // Waits up to 15 s to connect and 60 s between reads.
        connexion.setConnectTimeout(15000);
        connexion.setReadTimeout(60000);
        if (corps != null) {
            connexion.setRequestMethod("POST");
            connexion.setDoOutput(true);
            connexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary_);
            // A fixed length sends Content-Length and stops HttpURLConnection from buffering the
            // body a second time.
            connexion.setFixedLengthStreamingMode(corps.length);
            OutputStream out = connexion.getOutputStream();
            out.write(corps);
            out.close();
        }
        return connexion;
    }

    private static byte[] lire(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    // Body as UTF-8 text; "" on failure or non-2xx.
    protected String sendHttpRequest() {
        HttpURLConnection connexion = null;
        try {
            connexion = connecter(false);
            int code = connexion.getResponseCode();
            // For example, 404 or 500 gives "", the same as a network error, so callers cannot
            // tell them apart.
            if (code < 200 || code >= 300)
                return "";
            return new String(lire(connexion.getInputStream()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connexion != null)
                connexion.disconnect();
        }
    }

    // Body as bytes, named from Content-Disposition; empty file on failure or non-2xx.
    protected DownloadedFile downloadFile() {
        HttpURLConnection connexion = null;
        try {
            connexion = connecter(true);
            int code = connexion.getResponseCode();
            if (code < 200 || code >= 300)
                return new DownloadedFile("", new byte[0]);
            // A missing or nameless Content-Disposition header still yields a name, through
            // nomFichier.
            String nom = nomFichier(connexion.getHeaderField("Content-Disposition"));
            return new DownloadedFile(nom, lire(connexion.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            return new DownloadedFile("", new byte[0]);
        } finally {
            if (connexion != null)
                connexion.disconnect();
        }
    }

    private static String nomFichier(String disposition) {
        String nom = "";
        if (disposition != null) {
            int i = disposition.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                // Takes the text after filename= up to the next ';', trimmed and without quotes,
                // so attachment; filename="base.db"; size=3 gives base.db.
                nom = disposition.substring(i + "filename=".length());
                int fin = nom.indexOf(';');
                if (fin >= 0)
                    nom = nom.substring(0, fin);
                nom = nom.trim().replace("\"", "");
            }
        }
        // With no usable header, the name is fichier_ followed by the current time in
        // milliseconds.
        if (nom.isEmpty())
            nom = "fichier_" + System.currentTimeMillis();
        return nom;
    }

    /**
     * A bare GET, separate from the multipart path: true only on status 200, false on any
     * IOException, including a timeout.
     */
    public static boolean testURL(String url, int timeoutMs) {
        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL(url).openConnection();
            connexion.setConnectTimeout(timeoutMs);
            connexion.setReadTimeout(timeoutMs);
            connexion.setRequestMethod("GET");
            return connexion.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connexion != null)
                connexion.disconnect();
        }
    }
}
