// Stand-in for the app's server: JDBC helpers and SQL scripts read from stubs/server/data.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

final class Sql {
    private Sql() {}

    static Connection ouvrir(Path fichier) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + fichier);
    }

    static byte[] ressource(String chemin) throws IOException {
        try (InputStream in = Sql.class.getResourceAsStream(chemin)) {
            if (in == null) throw new IOException("ressource absente : " + chemin);
            return in.readAllBytes();
        }
    }

    /** Runs a script whose statements each end with ';' at the end of a line; '--' lines are comments. */
    static void script(Connection c, String chemin) throws IOException, SQLException {
        String texte = new String(ressource(chemin), StandardCharsets.UTF_8);
        try (Statement st = c.createStatement()) {
            for (String req : texte.split(";\\s*\\n")) {
                String sql = req.replaceAll("(?m)^--.*$", "").trim();
                if (!sql.isEmpty()) st.executeUpdate(sql);
            }
        }
    }

    private static PreparedStatement preparer(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Runs an insert, update or delete; returns the new row id for an insert, else the row count. */
    static long maj(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = preparer(c, sql, args)) {
            int n = ps.executeUpdate();
            if (!sql.trim().toLowerCase().startsWith("insert")) return n;
        }
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select last_insert_rowid()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    static List<Object[]> lignes(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> res = new ArrayList<>();
        try (PreparedStatement ps = preparer(c, sql, args); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] l = new Object[n];
                for (int i = 0; i < n; i++) l[i] = rs.getObject(i + 1);
                res.add(l);
            }
        }
        return res;
    }

    static Object[] ligne(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> l = lignes(c, sql, args);
        return l.isEmpty() ? null : l.get(0);
    }

    static Object valeur(Connection c, String sql, Object... args) throws SQLException {
        Object[] l = ligne(c, sql, args);
        return l == null ? null : l[0];
    }

    static Long entier(Object o) {
        return o == null ? null : ((Number) o).longValue();
    }
}
