/*
 * Fixes how Chaine.fields and fieldsArray split. The separator is a regex, so | and . must be
 * escaped, and trailing empty fields are kept. An empty input gives no fields.
 */
package com.ixrira.noyau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChaineTest {
    @Test
    public void fieldsSplitsOnARegexKeepsTrailingEmptyFieldsAndGivesNoneForEmpty() {
        assertArrayEquals(new String[]{"a", "b", "c"}, Chaine.fields("\\|", "a|b|c"));
        assertArrayEquals(new String[]{"1", "2"}, Chaine.fields("\\.", "1.2"));
        assertArrayEquals(new String[]{"a", "", ""}, Chaine.fields(",", "a,,"));
        assertEquals(0, Chaine.fields(";", "").length);
        assertEquals(0, Chaine.fieldsArray(",", "").size());
    }
}
