package com.ixrira.noyau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrira.TestServeur;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpRequest and the reply parsing of its subclasses, against a small server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer serveur_;
    private final List<String> requetes_ = new ArrayList<>();
    private String reponse_ = "";
    private String disposition_ = null;

    @Before
    public void demarrer() throws IOException {
        TestServeur.get();
        serveur_ = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serveur_.createContext("/", echange -> {
            requetes_.add(echange.getRequestMethod() + " " + echange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (disposition_ != null)
                echange.getResponseHeaders().add("Content-Disposition", disposition_);
            byte[] corps = reponse_.getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(200, corps.length);
            try (OutputStream out = echange.getResponseBody()) { out.write(corps); }
        });
        serveur_.start();
    }

    @After
    public void arreter() {
        serveur_.stop(0);
    }

    private String url(String chemin) {
        return "http://localhost:" + serveur_.getAddress().getPort() + "/" + chemin;
    }

    static class Essai extends HttpRequest<String> {
        Essai(String url) { super(url); }
        @Override public void addMultipart() {
            try {
                writeParamData("jeton", "abc");
                writeParamData("valeur", null);
                addFilePart("fichier", "fichier", new byte[]{1, 2, 3});
            } catch (IOException e) { throw new RuntimeException(e); }
        }
        @Override public String receiveResponse() { return sendHttpRequest(); }
    }

    @Test
    public void eachSendPostsOneWholeMultipartBodyAndReadsTheReply() {
        reponse_ = "saisie,4,12\n";
        Essai essai = new Essai(url("saveSaisie"));
        assertEquals("saisie,4,12\n", essai.send());
        assertEquals("saisie,4,12\n", essai.send());
        assertEquals(2, requetes_.size());
        assertEquals(requetes_.get(0), requetes_.get(1));
        String requete = requetes_.get(0);
        String boundary = requete.substring(requete.indexOf("boundary=") + 9, requete.indexOf('\n'));
        assertTrue(requete.startsWith("POST multipart/form-data; boundary="));
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"jeton\"\r\n\r\nabc\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"valeur\"\r\n\r\n\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fichier\"; filename=\"fichier\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n"
                + "--" + boundary + "--\r\n", requete.substring(requete.indexOf('\n') + 1));
    }

    @Test
    public void aDownloadIsNamedByContentDispositionAndAPlainUrlIsFetchedWithGet() {
        reponse_ = "%PDF-1.4";
        disposition_ = "attachment; filename=\"12_3\"";
        DownloadedFile fichier = new DownloadFile(url("notice.pdf")).send();
        assertEquals("12_3", fichier.name());
        assertEquals(8, fichier.size());
        assertTrue(requetes_.get(0).startsWith("GET "));
    }

    @Test
    public void anUnreachableServerGivesEmptyRepliesAndNoConnection() {
        String absent = url("x");
        serveur_.stop(0);
        assertEquals("", new Essai(absent).send());
        assertEquals(0, new DownloadFile(absent).send().size());
        assertFalse(HttpRequest.testURL(absent, 1000));
        assertTrue(HttpRequest.testURL(Configuration.TEST, 3000));
    }

    @Test
    public void repliesAreParsedIntoActivitiesAndLoginResults() {
        reponse_ = "3;Ronde A;5;Ronde B\n";
        ArrayList<ActiviteRef> activites = new GetListeActivites(url("getListeActivites"), "j").send();
        assertEquals(2, activites.size());
        assertEquals(5, activites.get(1).id_activite());
        assertEquals("Ronde B", activites.get(1).nom());

        reponse_ = "7;42;37.5;Tournée";
        ActiviteEnCoursRef enCours = new GetListeActivitesEnCours(url("getListeActivitesEnCours"), "j").send().get(0);
        assertEquals(42, enCours.instance());
        assertEquals(37.5, enCours.pourcentage(), 0);

        reponse_ = "OK;jeton;agent;Martin;Paul;Maintenance;19999;1;sel;hache";
        LoginFromMobile login = new LoginFromMobile(url("loginFromMobile"), "agent", "secret");
        assertTrue(login.send());
        assertTrue(requetes_.get(2).contains("name=\"password\"\r\n\r\nsecret\r\n"));
        reponse_ = "erreur;login_ou_mot_de_passe_incorrect";
        assertFalse(login.send());
        reponse_ = "";
        assertEquals(0, new GetListeActivites(url("getListeActivites"), "j").send().size());
    }
}
