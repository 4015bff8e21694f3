/*
 * String helpers: split and join on a separator, turn a list of longs into strings, make an MD5
 * hex digest, and run case-insensitive contains, prefix and suffix tests.
 */
package com.ixrira.noyau;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class Chaine {
    /**
     * sep is a regex. "" gives no field; trailing empty fields are kept.
     */
    public static String[] fields(String sep, String s) {
        // "".split would give one empty field, hence the early return. The limit of -1 keeps
        // trailing fields, so fields(",", "a,,") gives ["a", "", ""].
        if (s.isEmpty())
            return new String[0];
        return s.split(sep, -1);
    }

    public static ArrayList<String> fieldsArray(String sep, String s) {
        return new ArrayList<String>(Arrays.asList(fields(sep, s)));
    }

    /**
     * For example, fuse(",", [a, b]) gives "a,b", and an empty list gives "". The separator is
     * appended literally, unlike the regex used by fields().
     */
    public static String fuse(String sep, ArrayList<String> chaines) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < chaines.size(); i++) {
            if (i > 0)
                r.append(sep);
            r.append(chaines.get(i));
        }
        return r.toString();
    }

    public static ArrayList<String> toStringArrayList(ArrayList<Long> longs) {
        ArrayList<String> r = new ArrayList<String>();
        for (Long l : longs)
            r.add(String.valueOf(l));
        return r;
    }

    public static String md5Hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes of the string are hashed, and the result is 32 lowercase hex
            // characters.
            return bytesToHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder r = new StringBuilder();
        for (byte b : bytes)
            r.append(String.format("%02x", b & 0xff));
        return r.toString();
    }

    public static boolean ciContains(String s, String filter) {
        // Both sides are lowercased with the default locale before comparing.
        return s.toLowerCase().contains(filter.toLowerCase());
    }

    public static boolean startsWithCi(String s, String prefix) {
        return s.toLowerCase().startsWith(prefix.toLowerCase());
    }

    public static boolean endsWithCi(String s, String suffix) {
        return s.toLowerCase().endsWith(suffix.toLowerCase());
    }
}
