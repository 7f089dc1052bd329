/*
 * Expects public keys to depend only on the mother key, encryption under different public keys to
 * differ, and calls given a malformed pair key to return null.
 */
package com.vs.ezlicrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PkCryptTest {
    @Test
    public void derivesKeysOnlyFromMotherKeyAndValidPairKey() {
        // Derived twice from the same mother key, the public key must come out equal.
        assertEquals(PkCrypt.makePublicKey("mother-a"), PkCrypt.makePublicKey("mother-a"));
        assertNotEquals(PkCrypt.makePublicKey("mother-a"), PkCrypt.makePublicKey("mother-b"));
        assertNull(PkCrypt.makeKeyPair("not-a-pair-key", "mother-a"));
    }

    @Test
    public void encryptsWithPublicKeyAndRefusesWrongPairKey() {
        String encrypted = PkCrypt.encryptWithPublicKey("plain text", PkCrypt.makePublicKey("mother-a"));
        assertNotEquals("plain text", encrypted);
        assertNotEquals(encrypted, PkCrypt.encryptWithPublicKey("plain text", PkCrypt.makePublicKey("mother-b")));
        assertNull(PkCrypt.encryptWithPrivateKey("not-a-pair-key", "plain text", "mother-a"));
        assertNull(PkCrypt.decryptWithPrivateKey("not-a-pair-key", encrypted, "mother-a"));
    }
}
