// Stand-in for the app's server: serves its endpoints on localhost from the sample data of stubs/server/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class StubServer {
    private static final SecureRandom HASARD = new SecureRandom();
    private static final String DISPO_VIDE = "{\"matins\":[false,false,false,false,false,false,false],\"apres_midi\":[false,false,false,false,false,false,false],"
        + "\"nuits\":[false,false,false,false,false,false,false],\"jours\":[false,false,false,false,false,false,false]}";

    private record Reponse(int code, byte[] corps, String fichier, String journal) {
        static Reponse texte(String t, String journal) {
            return new Reponse(200, t.getBytes(StandardCharsets.UTF_8), null, journal);
        }

        static Reponse erreur(int code, String t) {
            return new Reponse(code, t.getBytes(StandardCharsets.UTF_8), null, t);
        }
    }

    private final Path dossier_;
    private final Connection store_;
    private final Fichiers fichiers_;
    private final HttpServer serveur_;

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Serveur de test sur " + s.url() + " (état : " + s.dossier_ + ")");
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer(int port) throws IOException, SQLException {
        dossier_ = Files.createTempDirectory("stubserver");
        store_ = Sql.ouvrir(dossier_.resolve("serveur.db"));
        Sql.script(store_, "/serveur.sql");
        fichiers_ = new Fichiers(dossier_);
        serveur_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur_.createContext("/", this::traiter);
        serveur_.start();
    }

    public String url() {
        return "http://localhost:" + serveur_.getAddress().getPort() + "/";
    }

    /** A new connection to the server's own store (close it after use). */
    public Connection db() {
        try {
            return Sql.ouvrir(dossier_.resolve("serveur.db"));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        serveur_.stop(0);
        try (Stream<Path> f = Files.walk(dossier_)) {
            store_.close();
            f.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }
    }

    private void traiter(HttpExchange ex) throws IOException {
        String chemin = ex.getRequestURI().getPath();
        String endpoint = chemin.substring(chemin.lastIndexOf('/') + 1);
        Reponse r;
        try {
            Formulaire f = new Formulaire(ex);
            synchronized (this) {
                r = repondre(endpoint, f);
            }
        } catch (Exception e) {
            r = Reponse.erreur(400, "erreur;requete_invalide " + e);
        }
        if (r.fichier() != null) {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + r.fichier() + "\"");
        } else {
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(r.code(), r.corps().length == 0 ? -1 : r.corps().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.corps());
        }
        System.out.println(LocalDateTime.now().withNano(0) + " " + ex.getRequestMethod() + " " + endpoint + " [" + r.code() + "] " + r.journal());
    }

    private Reponse repondre(String endpoint, Formulaire f) throws Exception {
        switch (endpoint) {
            case "test": return Reponse.texte("OK", "OK");
            case "loginFromMobile": return login(f);
            case "mdpOublieFromMobile":
                return Sql.valeur(store_, "select login from utilisateurs where login = ?", f.p("login")) != null
                    ? Reponse.texte("OK", f.p("login") + " : aucun courriel envoyé -> OK")
                    : Reponse.texte("x;login_does_not_exist", f.p("login") + " -> x;login_does_not_exist");
            default: break;
        }
        if (endpoint.endsWith(".pdf")) {
            byte[] document = Sql.ressource("/" + endpoint);
            return new Reponse(200, document, endpoint, "document " + endpoint + " (" + document.length + " octets)");
        }
        String login = (String) Sql.valeur(store_, "select login from jetons where jeton = ?", f.p("jeton"));
        boolean telechargement = endpoint.equals("getActivite") || endpoint.equals("getActivitePermanente") || endpoint.equals("getLastSaisiesActivitePermanente");
        if (login == null) return Reponse.erreur(telechargement ? 403 : 200, "erreur;jeton_invalide");
        switch (endpoint) {
            case "changePasswordFromMobile":
                Sql.maj(store_, "update utilisateurs set mdp_hache = ? where login = ?", f.p("password").toLowerCase(), login);
                return Reponse.texte("OK", login + " : nouveau mot de passe enregistré -> OK");
            case "getListeActivites": return liste(login, "select id, nom from activites where nouvelle = 1 order by id");
            case "getListeActivitesPlanifiees": return liste(login, "select id, nom from activites where planifiee = 1 order by id");
            case "getListeActivitesPermanentes":
                return liste(login, "select i.id_activite, i.instance, i.pourcentage, a.nom from instances i join activites a on a.id = i.id_activite " +
                    "where i.permanente = 1 and i.terminee = 0 order by i.instance");
            case "getListeActivitesEnCours":
                return liste(login, "select i.id_activite, i.instance, i.pourcentage, a.nom from instances i join activites a on a.id = i.id_activite " +
                    "where i.permanente = 0 and i.terminee = 0 and i.login = ? order by i.instance", login);
            case "getActiviteVersion": {
                Object v = Sql.valeur(store_, "select version from activites where id = ?", f.l("id_activite"));
                return v == null ? Reponse.erreur(200, "erreur;activite_inconnue") : Reponse.texte(f.l("id_activite") + ";" + v, "-> " + f.l("id_activite") + ";" + v);
            }
            case "existeInstanceActivite": {
                boolean existe = Sql.valeur(store_, "select instance from instances where instance = ? and id_activite = ? and terminee = 0",
                    f.l("timestamp"), f.l("id_activite")) != null;
                return Reponse.texte("" + existe, "instance " + f.l("timestamp") + " de l'activité " + f.l("id_activite") + " -> " + existe);
            }
            case "getActivite": return getActivite(f, login);
            case "getActivitePermanente": return getActivitePermanente(f);
            case "getLastSaisiesActivitePermanente": return getLastSaisies(f);
            case "saveSaisie": {
                long numero = Sql.maj(store_, "insert into saisies (instance, id_activite, id_local, id_element, id_ensemble, date_saisie, valeur, observations, photos, login) " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", f.l("timestamp"), f.l("id_activite"), f.l("id"), f.l("id_element"), f.l("id_ensemble"),
                    f.l("date_saisie"), f.p("valeur"), f.p("observations"), f.p("photos"), login);
                String rep = "saisie," + f.l("id") + "," + numero;
                return Reponse.texte(rep, login + " instance " + f.l("timestamp") + (f.l("id_element") != null ? " élément " + f.l("id_element") : " ensemble " + f.l("id_ensemble"))
                    + " valeur=\"" + f.p("valeur") + "\" observations=\"" + f.p("observations") + "\" photos=\"" + f.p("photos") + "\" -> " + rep);
            }
            case "saveSaisiePhoto": {
                long numero = Sql.maj(store_, "insert into saisies_photos (instance, id_photo, id_element, id_ensemble, photo, login) values (?, ?, ?, ?, ?, ?)",
                    f.l("timestamp"), f.l("id"), f.l("id_element"), f.l("id_ensemble"), f.fichier("fichier"), login);
                String rep = "photo," + f.l("id") + "," + f.l("timestamp") + "," + numero;
                return Reponse.texte(rep, login + " photo de " + taille(f.fichier("fichier")) + " octets -> " + rep);
            }
            case "saveImage": {
                long numero = Sql.maj(store_, "insert into saisies_images (instance, id_saisie_image, id_element, image, login) values (?, ?, ?, ?, ?)",
                    f.l("timestamp"), f.l("id"), f.l("id_element"), f.fichier("fichier"), login);
                String rep = "image," + f.l("id") + "," + f.l("timestamp") + "," + numero;
                return Reponse.texte(rep, login + " image de " + taille(f.fichier("fichier")) + " octets, élément " + f.l("id_element") + " -> " + rep);
            }
            case "savePourcentage":
                return ok(Sql.maj(store_, "update instances set pourcentage = ? where instance = ? and id_activite = ?",
                    f.l("pourcentage"), f.l("id_instance"), f.l("id_activite")), "instance " + f.l("id_instance") + " à " + f.l("pourcentage") + " %");
            case "terminerActivite":
                return ok(Sql.maj(store_, "update instances set terminee = 1 where instance = ? and id_activite = ?",
                    f.l("timestamp"), f.l("id_activite")), "instance " + f.l("timestamp") + " de l'activité " + f.l("id_activite") + " terminée");
            case "getDispoSms": {
                Object d = Sql.valeur(store_, "select dispo from dispo_sms where login = ?", login);
                String rep = "{\"statut\":\"OK\",\"data\":" + (d == null ? DISPO_VIDE : d) + "}";
                return Reponse.texte(rep, login + " -> " + rep);
            }
            case "saveDispoSms":
                Sql.maj(store_, "insert or replace into dispo_sms (login, dispo) values (?, ?)", login, f.p("dispo"));
                return Reponse.texte("OK", login + " dispo=" + f.p("dispo") + " -> OK");
            case "sendMessage": {
                long nb = f.l("imageCount") == null ? 0 : f.l("imageCount");
                long id = Sql.maj(store_, "insert into messages (login, numeros, texte, nb_images) values (?, ?, ?, ?)", login, f.p("phoneNumbers"), f.p("textMessage"), nb);
                for (int k = 0; k < nb; k++)
                    Sql.maj(store_, "insert into messages_images (id_message, nom, image) values (?, ?, ?)", id, "image" + k, f.fichier("image" + k));
                return Reponse.texte("OK", login + " message " + id + " pour " + f.p("phoneNumbers") + " (" + nb + " images, pas de SMS envoyé) : " + f.p("textMessage"));
            }
            default: return Reponse.erreur(404, "erreur;service_inconnu");
        }
    }

    private static Reponse ok(long lignes, String journal) {
        return lignes > 0 ? Reponse.texte("OK", journal + " -> OK") : Reponse.erreur(200, "erreur;instance_inconnue");
    }

    private static int taille(byte[] b) {
        return b == null ? 0 : b.length;
    }

    private Reponse liste(String login, String sql, Object... args) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (Object[] l : Sql.lignes(store_, sql, args))
            for (Object o : l) sb.append(sb.length() > 0 ? ";" : "").append(o);
        return Reponse.texte(sb.toString(), login + " -> " + sb);
    }

    private Reponse login(Formulaire f) throws SQLException {
        Object[] u;
        String sel = "", hache;
        if (f.p("numero_serie_nfc") != null) {
            u = Sql.ligne(store_, "select login, nom, prenom, service, droits, societe, mdp_hache from utilisateurs where upper(replace(numero_serie_nfc, ':', '')) = ?",
                f.p("numero_serie_nfc").replace(":", "").toUpperCase());
            hache = u == null ? null : (String) u[6];
        } else {
            u = Sql.ligne(store_, "select login, nom, prenom, service, droits, societe, mdp_hache from utilisateurs where login = ?", f.p("login"));
            String mdp = f.p("password") == null ? "" : f.p("password").toLowerCase();
            if (u != null && !md5(mdp).equals(u[6])) u = null;
            sel = String.format("%016x", HASARD.nextLong());
            hache = md5(sel + mdp);
        }
        String qui = f.p("numero_serie_nfc") != null ? "badge " + f.p("numero_serie_nfc") + " texte_nfc=" + f.p("texte_nfc") : "login " + f.p("login");
        if (u == null) return Reponse.texte("erreur;login_ou_mot_de_passe_incorrect", qui + " -> erreur;login_ou_mot_de_passe_incorrect");
        String jeton = String.format("%016x%016x", HASARD.nextLong(), HASARD.nextLong());
        Sql.maj(store_, "insert into jetons (jeton, login, date_creation) values (?, ?, ?)", jeton, u[0], LocalDateTime.now().toString());
        String rep = "OK;" + jeton + ";" + u[0] + ";" + u[1] + ";" + u[2] + ";" + u[3] + ";" + u[4] + ";" + u[5] + ";" + sel + ";" + hache;
        return Reponse.texte(rep, qui + " -> " + rep);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean option(Connection c, String nom) throws SQLException {
        String p = (String) Sql.valeur(c, "select proprietes from activites");
        return p != null && !p.isEmpty() && Boolean.TRUE.equals(((Map<?, ?>) Json.lire(p)).get(nom));
    }

    private Reponse fichier(Path p, String nom, String journal) throws IOException {
        byte[] b = Files.readAllBytes(p);
        Files.delete(p);
        return new Reponse(200, b, nom, journal + " -> fichier " + nom + " (" + b.length + " octets)");
    }

    /** A new instance: the activity file, or with flag=just_create_new_instance its number as text (the file when the options need old values). */
    private Reponse getActivite(Formulaire f, String login) throws Exception {
        long id = f.l("id_activite");
        Object[] a = Sql.ligne(store_, "select nom, version from activites where id = ?", id);
        if (a == null) return Reponse.erreur(404, "erreur;activite_inconnue");
        long instance = Sql.maj(store_, "insert into instances (id_activite, login, ll_date_saisie) values (?, ?, ?)", id, login, f.p("ll_date_saisie"));
        boolean numeroSeul = "just_create_new_instance".equals(f.p("flag"));
        Path p = fichiers_.nouveau();
        Connection c = Fichiers.activite(p, id, (String) a[0], Sql.entier(a[1]), instance);
        for (String table : new String[] {"elements", "ensembles"})
            Sql.maj(c, "update " + table + " set instructions = replace(instructions, '{serveur}', ?)", url());
        boolean nonConformes = option(c, "avec_valeurs_non_conformes"), precedentes = option(c, "affichage_valeurs_precedentes");
        String journal = login + " activité " + id + " version " + a[1] + ", nouvelle instance " + instance;
        if (numeroSeul && !nonConformes && !precedentes) {
            c.close();
            Files.delete(p);
            return new Reponse(200, (instance + "\n").getBytes(StandardCharsets.UTF_8), "instance_" + instance + "_" + id, journal + " -> " + instance);
        }
        List<Object[]> dernieres = Fichiers.dernieresSaisies(store_, id, instance);
        if (precedentes) journal += ", " + Fichiers.valeursPrecedentes(c, dernieres) + " valeurs précédentes";
        if (nonConformes) journal += ", " + Fichiers.nonConformes(c, dernieres) + " saisies non conformes reprises";
        Fichiers.fermer(c);
        return fichier(p, numeroSeul ? "instance_" + instance + "_" + id : instance + "_" + id, journal);
    }

    private Reponse getActivitePermanente(Formulaire f) throws Exception {
        long id = f.l("id_activite"), instance = f.l("timestamp");
        Object[] a = Sql.ligne(store_, "select a.nom, a.version from activites a join instances i on i.id_activite = a.id " +
            "where a.id = ? and i.instance = ? and i.permanente = 1", id, instance);
        if (a == null) return Reponse.erreur(404, "erreur;instance_inconnue");
        Path p = fichiers_.nouveau();
        Connection c = Fichiers.activite(p, id, (String) a[0], Sql.entier(a[1]), instance);
        String journal = "activité permanente " + id + " instance " + instance;
        if ("just_create_struct".equals(f.p("flag"))) journal += ", structure seule";
        else journal += ", " + Fichiers.copierSaisies(store_, c, instance, true, null, null);
        Fichiers.fermer(c);
        return fichier(p, instance + "_" + id, journal);
    }

    /** The saisies of the permanent activity's instance that the device (json_saisies) does not hold yet. */
    private Reponse getLastSaisies(Formulaire f) throws Exception {
        long id = f.l("id_activite");
        Long instance = Sql.entier(Sql.valeur(store_, "select max(instance) from instances where id_activite = ? and permanente = 1 and terminee = 0", id));
        if (instance == null) return Reponse.erreur(404, "erreur;instance_inconnue");
        Map<String, Long> connues = new HashMap<>();
        Map<Long, Long> photos = new HashMap<>();
        for (Object o : (List<?>) Json.lire(f.p("json_saisies") == null ? "[]" : f.p("json_saisies"))) {
            Map<?, ?> s = (Map<?, ?>) o;
            Long hist = Json.entier(s, "id_historique_saisie");
            if (s.get("id_element") != null) connues.put("e" + Json.entier(s, "id_element"), hist);
            else if (s.get("id_ensemble") != null) connues.put("n" + Json.entier(s, "id_ensemble"), hist);
            Object l = s.get("ids_historique_saisie_photo");
            if (l instanceof List)
                for (Object ph : (List<?>) l)
                    photos.put(Json.entier((Map<?, ?>) ph, "id_photo"), Json.entier((Map<?, ?>) ph, "id_historique_saisie_photo"));
        }
        Path p = fichiers_.nouveau();
        Connection c = Fichiers.maj(p);
        String journal = "activité permanente " + id + " instance " + instance + ", l'appareil en a " + connues.size() + ", envoi de "
            + Fichiers.copierSaisies(store_, c, instance, false, connues, photos);
        Fichiers.fermer(c);
        return fichier(p, "maj_" + instance + "_" + id, journal);
    }
}
