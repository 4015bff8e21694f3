// Stand-in for the app's server: the parts of a multipart/form-data request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Formulaire {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NOM = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private final Map<String, byte[]> parties_ = new HashMap<>();

    Formulaire(HttpExchange ex) throws IOException {
        byte[] corps = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : BOUNDARY.matcher(type);
        if (m == null || !m.find()) return;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = chercher(corps, delim, 0);
        while (pos >= 0) {
            int debut = pos + delim.length;
            if (debut + 1 < corps.length && corps[debut] == '-' && corps[debut + 1] == '-') break;
            int suivant = chercher(corps, delim, debut);
            int finEntetes = chercher(corps, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
            if (suivant < 0 || finEntetes < 0 || finEntetes > suivant) break;
            String entetes = new String(corps, debut, finEntetes - debut, StandardCharsets.UTF_8);
            Matcher n = NOM.matcher(entetes);
            if (n.find()) parties_.put(n.group(1), Arrays.copyOfRange(corps, finEntetes + 4, Math.max(finEntetes + 4, suivant - 2)));
            pos = suivant;
        }
    }

    private static int chercher(byte[] t, byte[] motif, int depuis) {
        for (int i = depuis; i <= t.length - motif.length; i++) {
            int k = 0;
            while (k < motif.length && t[i + k] == motif[k]) k++;
            if (k == motif.length) return i;
        }
        return -1;
    }

    String p(String nom) {
        byte[] b = parties_.get(nom);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The part as a number; null when absent or empty. */
    Long l(String nom) {
        String v = p(nom);
        return v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
    }

    byte[] fichier(String nom) {
        return parties_.get(nom);
    }
}
