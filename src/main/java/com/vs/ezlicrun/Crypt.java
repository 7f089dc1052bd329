package com.vs.ezlicrun;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/*
 * The encoding of the license key, key cookie, app state and PkCrypt formats, written in base64:
 * a tag (SHA-256 of the seed, the key and the text, cut to TAG_LENGTH bytes), then the text's
 * UTF-8 bytes XORed with a SHA-256 stream drawn from the seed, the key and the tag. The same
 * text and key always give the same output; decode checks the tag.
 */
class Crypt {
    private static final int TAG_LENGTH = 8;

    static String encode(String seed, String data, String key) {
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        byte[] tag = tag(seed, key, plain);
        byte[] out = Arrays.copyOf(tag, TAG_LENGTH + plain.length);
        System.arraycopy(xor(seed, key, tag, plain), 0, out, TAG_LENGTH, plain.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Returns "" for text that is not the output of encode with this seed and key, so that
     * callers may compare the result.
     */
    static String decode(String seed, String encoded, String key) {
        if (encoded == null) {
            return "";
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
        if (data.length < TAG_LENGTH) {
            return "";
        }
        byte[] tag = Arrays.copyOf(data, TAG_LENGTH);
        byte[] plain = xor(seed, key, tag, Arrays.copyOfRange(data, TAG_LENGTH, data.length));
        if (!MessageDigest.isEqual(tag, tag(seed, key, plain))) {
            return "";
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] tag(String seed, String key, byte[] plain) {
        return Arrays.copyOf(hash(seed, key, new byte[] {0}, plain), TAG_LENGTH);
    }

    private static byte[] xor(String seed, String key, byte[] tag, byte[] data) {
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            if (i % 32 == 0) {
                block = hash(seed, key, new byte[] {1}, tag, Integer.toString(i).getBytes(StandardCharsets.UTF_8));
            }
            out[i] = (byte) (data[i] ^ block[i % 32]);
        }
        return out;
    }

    private static byte[] hash(String seed, String key, byte[]... parts) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exn) {
            throw new IllegalStateException(exn);
        }
        sha.update((seed + "\0" + key + "\0").getBytes(StandardCharsets.UTF_8));
        for (byte[] part : parts) {
            sha.update(part);
        }
        return sha.digest();
    }
}
