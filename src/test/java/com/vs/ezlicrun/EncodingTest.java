/*
 * Checks that Crypt output is base64, decodes back only under the key that made it, and turns
 * foreign input into an empty string, and that parseString keeps '=' inside values.
 */
package com.vs.ezlicrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.Test;

/* Crypt and parseString, on which the key, cookie, app state and PkCrypt formats rest. */
public class EncodingTest {
    private static final String SEED = "dyAuYCM/bV==";

    @Test
    public void cryptRoundTripsOnlyUnderTheSameKey() {
        // Longer than 32 UTF-8 bytes, so xor draws a second SHA-256 block, and the ü adds a
        // multi-byte character.
        String data = "at=1;key=some text longer than one digest block, ü";
        String encoded = Crypt.encode(SEED, data, "key-1");
        assertTrue(encoded.matches("[A-Za-z0-9+/=]+"));
        assertEquals(data, Crypt.decode(SEED, encoded, "key-1"));
        // Under another key the recomputed tag does not match, so decode yields an empty string.
        assertNotEquals(data, Crypt.decode(SEED, encoded, "key-2"));
    }

    @Test
    public void cryptDecodesTextThatIsNotItsOutputToEmpty() {
        assertEquals("", Crypt.decode(SEED, "not;base64!", "key-1"));
        assertEquals("", Crypt.decode(SEED, "YmFzZTY0IGJ1dCBub3QgaXRzIG91dHB1dA==", "key-1"));
    }

    @Test
    public void parseStringSplitsAtFirstEqualsOnly() {
        HashMap<String, String> parms = EzLicenseCustomUtil.parseString("us=YWJj==;at=5");
        assertEquals("YWJj==", parms.get("us"));
        assertEquals("5", parms.get("at"));
    }
}
