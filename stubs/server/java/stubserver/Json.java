// Stand-in for the app's server: a small JSON reader (objects as Map, arrays as List, integers as Long).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s_;
    private int i_;

    private Json(String s) {
        s_ = s;
    }

    static Object lire(String s) {
        return new Json(s).valeur();
    }

    private void blancs() {
        while (i_ < s_.length() && Character.isWhitespace(s_.charAt(i_))) i_++;
    }

    private Object valeur() {
        blancs();
        char c = s_.charAt(i_);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i_++;
            blancs();
            if (s_.charAt(i_) == '}') { i_++; return m; }
            do {
                blancs();
                String cle = chaine();
                blancs();
                i_++; // ':'
                m.put(cle, valeur());
                blancs();
            } while (s_.charAt(i_++) == ',');
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i_++;
            blancs();
            if (s_.charAt(i_) == ']') { i_++; return l; }
            do {
                l.add(valeur());
                blancs();
            } while (s_.charAt(i_++) == ',');
            return l;
        }
        if (c == '"') return chaine();
        int debut = i_;
        while (i_ < s_.length() && ",}] \t\r\n".indexOf(s_.charAt(i_)) < 0) i_++;
        String t = s_.substring(debut, i_);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    private String chaine() {
        StringBuilder sb = new StringBuilder();
        i_++;
        for (char c = s_.charAt(i_++); c != '"'; c = s_.charAt(i_++)) {
            if (c == '\\') {
                c = s_.charAt(i_++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(s_.substring(i_, i_ + 4), 16); i_ += 4; break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static Long entier(Map<?, ?> objet, String cle) {
        Object v = objet.get(cle);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }
}
