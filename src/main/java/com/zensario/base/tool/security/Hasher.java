package com.zensario.base.tool.security;

import com.zensario.ErrorType;
import com.zensario.base.license.License;
import com.zensario.util.AppUtils;
import org.apache.commons.lang3.StringUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

/**
 * Hashing, tokens, symmetric encryption, the server id and the licence factory.
 * <p>
 * Licence keys are signed by the vendor; the key material to decode them is not part of this
 * code base, so {@link #createLicense} and {@link #readLicense} refuse every key.
 */
public final class Hasher {

    private static final SecureRandom random = new SecureRandom();
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    /** Length of the random part that leads the server id. */
    private static final int KEY_PREFIX_LENGTH = 8;

    private Hasher() {
    }

    /** SHA-256 of the text, as lower-case hex. */
    public static String hash(String text) {
        return hash(text, Algorithm.SHA_256);
    }

    /** Digest of the UTF-8 text with the given algorithm, as lower-case hex (SHA-1: 40 chars). */
    public static String hash(String text, Algorithm algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm.get());
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Fingerprint of a text (used to compare structures); SHA-256 hex. */
    public static String digest(String text) {
        return hash(text, Algorithm.SHA_256);
    }

    /** A new random salt: 16 random bytes as hex. */
    public static String generateSalt() {
        return randomHex(16);
    }

    /** A new random token: 32 random bytes as hex. */
    public static String generateToken() {
        return randomHex(32);
    }

    /**
     * Encrypts the text with a key derived from the seed (AES-GCM, random IV). The result is
     * URL-safe Base64 without padding, so it can be stored in a cookie.
     */
    public static String encrypt(String seed, String text) {
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(seed), new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
            buffer.put(iv).put(encrypted);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reverses {@link #encrypt}; fails when the seed differs or the text was altered. */
    public static String decrypt(String seed, String encrypted) {
        try {
            byte[] data = Base64.getUrlDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(seed),
                    new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
            byte[] plain = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The server id: a random part, new on every call, followed by the hardware address of the
     * preferred network interface (or the first usable one) as hex.
     */
    public static String generateKey() {
        String preferred = AppUtils.getNetworkInterface();
        byte[] mac = null;
        try {
            for (NetworkInterface ni : usableInterfaces()) {
                if (mac == null || ni.getName().equals(preferred)) {
                    mac = ni.getHardwareAddress();
                }
                if (ni.getName().equals(preferred)) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String prefix = randomHex(KEY_PREFIX_LENGTH / 2);
        String macHex = mac == null ? "000000000000" : AppUtils.bytesToHex(mac);
        return prefix + macHex;
    }

    /** The hash a server id stands for: the hash of its hardware address part. */
    public static String hashKey(String key) {
        if (StringUtils.length(key) <= KEY_PREFIX_LENGTH) {
            throw new IllegalArgumentException("not a server id: " + key);
        }
        return hash(key.substring(KEY_PREFIX_LENGTH));
    }

    /** Hashes of the hardware addresses of this machine's usable network interfaces. */
    public static List<String> listValidKeys() {
        List<String> keys = new ArrayList<>();
        try {
            for (NetworkInterface ni : usableInterfaces()) {
                keys.add(hash(AppUtils.bytesToHex(ni.getHardwareAddress())));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return keys;
    }

    /**
     * Decodes a licence key. The vendor's key material is not in this code base, so every key is
     * refused.
     */
    public static License createLicense(String key) {
        throw refuse();
    }

    /** Decodes a licence key; refuses every key (see {@link #createLicense}). */
    public static License readLicense(String key) {
        throw refuse();
    }

    /** Decodes a saved licence file; refuses every file (see {@link #createLicense}). */
    public static License readLicense(File file) {
        throw refuse();
    }

    private static RuntimeException refuse() {
        return ErrorType.INVALID_LICENSE.newExceptionWithMessage(
                "The licence key cannot be decoded: the vendor's licence key material is not part of this build");
    }

    private static List<NetworkInterface> usableInterfaces() throws Exception {
        // Same filter as the network-interface command: a 6-byte address whose second byte is
        // not 0xFF.
        List<NetworkInterface> list = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            byte[] address = ni.getHardwareAddress();
            if (address != null && address.length == 6 && address[1] != -1) {
                list.add(ni);
            }
        }
        return list;
    }

    private static SecretKeySpec secretKey(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance(Algorithm.SHA_256.get())
                .digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }
}
