// Stand-in for the app's server: builds the SQLite files it hands out (activity instances, saisies updates).
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Fichiers {
    private static final String[][] BLOBS = {{"icones", "icone", "id_icone"}, {"fond_ecrans", "fond", "id_fond"},
        {"images", "image", "id_image"}, {"instructions", "instruction", "id_instruction"}};
    private static final Map<String, byte[]> cache_ = new HashMap<>();
    private final Path dossier_;
    private int compteur_ = 0;

    Fichiers(Path dossier) {
        dossier_ = dossier;
    }

    Path nouveau() {
        return dossier_.resolve("fichier_" + (++compteur_) + ".db");
    }

    /** Opens file p as a new instance of the activity: data/schema.sql, then data/activite_<id>.sql with its blobs. */
    static Connection activite(Path p, long id, String nom, long version, long instance) throws IOException, SQLException {
        Connection c = Sql.ouvrir(p);
        c.setAutoCommit(false);
        Sql.script(c, "/schema.sql");
        Sql.script(c, "/activite_" + id + ".sql");
        for (String[] b : BLOBS)
            for (Object[] l : Sql.lignes(c, "select " + b[2] + ", " + b[1] + " from " + b[0] + " where typeof(" + b[1] + ") = 'text'"))
                Sql.maj(c, "update " + b[0] + " set " + b[1] + " = ? where " + b[2] + " = ?", blob((String) l[1]), l[0]);
        Sql.maj(c, "update activites set id = ?, description_activite = ?, instance_activite = ?, numero_version = ?", id, nom, instance, version);
        return c;
    }

    /** Opens file p as an empty saisies update file (data/maj.sql). */
    static Connection maj(Path p) throws IOException, SQLException {
        Connection c = Sql.ouvrir(p);
        c.setAutoCommit(false);
        Sql.script(c, "/maj.sql");
        return c;
    }

    static void fermer(Connection c) throws SQLException {
        c.commit();
        c.close();
    }

    /** "png:disque:#E53935:96x96" gives a generated placeholder image (shapes disque, carre, triangle); any other text names a file of data/. */
    static synchronized byte[] blob(String spec) throws IOException {
        byte[] b = cache_.get(spec);
        if (b != null) return b;
        String[] c = spec.split(":");
        if (!c[0].equals("png") && !c[0].equals("jpg")) {
            b = Sql.ressource("/" + spec);
        } else {
            System.setProperty("java.awt.headless", "true");
            String[] t = c[3].split("x");
            int w = Integer.parseInt(t[0]), h = Integer.parseInt(t[1]), m = Math.min(w, h) / 10;
            boolean jpg = c[0].equals("jpg");
            BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            if (jpg) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, w, h);
            }
            g.setColor(Color.decode(c[2]));
            if (c[1].equals("disque")) g.fillOval(m, m, w - 2 * m, h - 2 * m);
            else if (c[1].equals("triangle")) g.fillPolygon(new int[]{w / 2, w - m, m}, new int[]{m, h - m, h - m}, 3);
            else g.fillRect(m, m, w - 2 * m, h - 2 * m);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, c[0], out);
            b = out.toByteArray();
        }
        cache_.put(spec, b);
        return b;
    }

    /**
     * Copies into c the latest saisies, photos and images the server holds for the instance, with
     * their history numbers. connues ("e<id_element>"/"n<id_ensemble>" -> id_historique_saisie) and
     * photosConnues (id_photo -> id_historique_saisie_photo) are what the device holds (null: copy all);
     * held rows at that number or later, or not yet sent by the device (-1), are left out. Images go
     * with the element saisies copied.
     */
    static String copierSaisies(Connection store, Connection c, long instance, boolean complet,
                                Map<String, Long> connues, Map<Long, Long> photosConnues) throws SQLException {
        Set<Long> elements = new HashSet<>();
        int ns = 0, np = 0, ni = 0;
        for (Object[] s : Sql.lignes(store, "select numero, id_element, id_ensemble, date_saisie, valeur, observations, photos from saisies s " +
                "where instance = ? and numero = (select max(numero) from saisies t where t.instance = s.instance " +
                "and t.id_element is s.id_element and t.id_ensemble is s.id_ensemble) order by numero", instance)) {
            Long connu = connues == null ? null : connues.get(s[1] != null ? "e" + s[1] : "n" + s[2]);
            if (connu != null && (connu < 0 || connu >= Sql.entier(s[0]))) continue;
            Sql.maj(c, "insert into saisies (date_saisie, id_element, id_ensemble, valeur, observations, photos, utilisateur, transfered, id_historique_saisie) " +
                "values (?, ?, ?, ?, ?, ?, '', 1, ?)", s[3], s[1], s[2], s[4], texte(s[5]), texte(s[6]), s[0]);
            if (s[1] != null) elements.add(Sql.entier(s[1]));
            ns++;
        }
        long maxPhoto = 0, maxImage = 0;
        for (Object[] p : Sql.lignes(store, "select numero, id_photo, photo from saisies_photos p where instance = ? and numero = " +
                "(select max(numero) from saisies_photos q where q.instance = p.instance and q.id_photo = p.id_photo)", instance)) {
            Long connu = photosConnues == null ? null : photosConnues.get(Sql.entier(p[1]));
            if (connu != null && (connu < 0 || connu >= Sql.entier(p[0]))) continue;
            if (complet)
                Sql.maj(c, "insert into saisies_photos (id_photo, date_transfert, id_historique_saisie_photo, photo, photo_originale) values (?, 1, ?, ?, ?)", p[1], p[0], p[2], p[2]);
            else
                Sql.maj(c, "insert into saisies_photos (id_photo, date_transfert, id_historique_saisie_photo, photo) values (?, 1, ?, ?)", p[1], p[0], p[2]);
            maxPhoto = Math.max(maxPhoto, Sql.entier(p[1]));
            np++;
        }
        for (Object[] im : Sql.lignes(store, "select numero, id_saisie_image, id_element, image from saisies_images i where instance = ? and numero = " +
                "(select max(numero) from saisies_images j where j.instance = i.instance and j.id_saisie_image = i.id_saisie_image)", instance)) {
            if (connues != null && !elements.contains(Sql.entier(im[2]))) continue;
            Sql.maj(c, "insert into saisies_images (id_saisie_image, image, date_transfert, id_historique_saisie_image) values (?, ?, 1, ?)", im[1], im[3], im[0]);
            maxImage = Math.max(maxImage, Sql.entier(im[1]));
            ni++;
        }
        Sql.maj(c, "update incrementation set last_id_photo = max(last_id_photo, ?), last_id_image = max(last_id_image, ?) where id = 0", maxPhoto, maxImage);
        return ns + " saisies, " + np + " photos, " + ni + " images";
    }

    private static String texte(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Latest saisie of each element in the other instances of the activity: id_element, valeur, observations, date_saisie. */
    static List<Object[]> dernieresSaisies(Connection store, long id, long instance) throws SQLException {
        return Sql.lignes(store, "select id_element, valeur, observations, date_saisie from saisies s where id_activite = ? and instance <> ? " +
            "and id_element is not null and numero = (select max(numero) from saisies t where t.id_activite = s.id_activite " +
            "and t.instance <> ? and t.id_element = s.id_element)", id, instance, instance);
    }

    static int valeursPrecedentes(Connection c, List<Object[]> dernieres) throws SQLException {
        int n = 0;
        for (Object[] d : dernieres)
            n += Sql.maj(c, "update elements set valeur_precedente = ? where id_element = ?", d[1], d[0]);
        return n;
    }

    /** Carries into the new instance (without their photos) the latest saisies that are out of range or in a non-conforming state. */
    static int nonConformes(Connection c, List<Object[]> dernieres) throws SQLException {
        int n = 0;
        for (Object[] d : dernieres) {
            Object[] e = Sql.ligne(c, "select etats, mini, maxi, etats_ecart from elements where id_element = ?", d[0]);
            if (e == null || !horsGamme((String) e[0], (Number) e[1], (Number) e[2], (String) e[3], (String) d[1])) continue;
            Sql.maj(c, "insert into saisies (date_saisie, id_element, valeur, observations) values (?, ?, ?, ?)",
                d[3], d[0], d[1], texte(d[2]));
            n++;
        }
        return n;
    }

    private static boolean horsGamme(String etats, Number mini, Number maxi, String ecart, String valeur) {
        if (valeur == null || valeur.isEmpty()) return false;
        List<String> ecarts = Arrays.asList((ecart == null ? "" : ecart).split(","));
        String tag = etats.split("\\|")[0];
        if (etats.isEmpty() || tag.equals("&stockage")) {
            try {
                double x = Double.parseDouble(valeur);
                return (mini != null && x < mini.doubleValue()) || (maxi != null && x > maxi.doubleValue());
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        if (tag.equals("&etat_multiple")) return Arrays.stream(valeur.split(",")).anyMatch(ecarts::contains);
        return !etats.startsWith("&") && etats.contains(",") && ecarts.contains(valeur);
    }
}
