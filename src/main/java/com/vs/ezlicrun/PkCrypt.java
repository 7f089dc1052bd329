package com.vs.ezlicrun;

public class PkCrypt {
    private static String pairHeader = "pkrptpttk";
    private static String pairBody = "pcqktrzyk";
    private static String keyB = "mau2wbd";
    private static String keyA = "48cn3hgsghs";
    private static String keyC = "mcd8h487ws";

    /**
     *
     * @param pairKey authorization key, checked before the pair is made
     * @param motherKey key from which the pair is derived
     * @return the public key at index 0 and the private key at index 1, or null if pairKey
     * is not valid.
     */
    public static String[] makeKeyPair(String pairKey, String motherKey) {
        if (!Crypt.decode("dyAuYCM/bV==", pairKey, pairHeader).equals(pairBody)) {
            return null;
        }
        String[] ret = new String[2];
        String enckeyC = Crypt.encode("dyAuYCM/bV==", motherKey, keyC);
        ret[0] = Crypt.encode("dyAuYCM/bV==", enckeyC, keyB);
        ret[1] = Crypt.encode("dyAuYCM/bV==", enckeyC, keyA);
        return ret;
    }

    /**
     * Returns the public key derived from the mother key.
     */
    public static String makePublicKey(String motherKey) {
        String pairKey = Crypt.encode("dyAuYCM/bV==", pairBody, pairHeader);
        String[] keyPair = makeKeyPair(pairKey, motherKey);
        return keyPair[0];
    }

    /**
     * Encrypts a string with a public key.
     * @param unencrypted plain text
     * @param publicKey public key
     */
    public static String encryptWithPublicKey(String unencrypted,
            String publicKey) {
        return Crypt.encode("dyAuYCM/bV==", unencrypted, Crypt.encode("dyAuYCM/bV==", Crypt.decode("dyAuYCM/bV==", publicKey, keyB), keyC));
    }

    public static String decryptWithPublicKey(String encrypted,
            String publicKey) {
        return Crypt.decode("dyAuYCM/bV==", encrypted, Crypt.decode("dyAuYCM/bV==", publicKey, keyB));
    }

    public static String encryptWithPrivateKey(String pairKey, String unencrypted, String motherKey) {
        if (!Crypt.decode("dyAuYCM/bV==", pairKey, pairHeader).equals(pairBody)) {
            return null;
        }
        return Crypt.encode("dyAuYCM/bV==", unencrypted, Crypt.decode("dyAuYCM/bV==", motherKey, keyA));
    }

    public static String decryptWithPrivateKey(String pairKey, String encrypted, String motherKey) {
        if (!Crypt.decode("dyAuYCM/bV==", pairKey, pairHeader).equals(pairBody)) {
            return null;
        }
        return Crypt.decode("dyAuYCM/bV==", encrypted, Crypt.encode("dyAuYCM/bV==", Crypt.decode("dyAuYCM/bV==", motherKey, keyA), keyC));
    }
}
