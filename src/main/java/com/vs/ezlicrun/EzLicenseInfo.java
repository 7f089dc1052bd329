package com.vs.ezlicrun;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

/*
 * A checked license key, and the key cookie and activation file of the active license.
 * Decoded with the product's hashed password, a license key reads
 * "pr=PRODUCT;un=USER_HOST_NET;lk=1 if locked to that name;ct=CREATION_MS;op=OPTIONS",
 * the options Crypt-encoded under the product; a key cookie reads "pr=PRODUCT;as=APP_STATE".
 */
public class EzLicenseInfo {
    private static final String SEED = "dyAuYCM/bV==";

    protected long createTs; // key creation time, millisecs
    private String options;
    private String userHostNetName;
    private int warningsBitmap;

    public String getOptions() {
        return options;
    }
    public String getUserHostNetName() {
        return userHostNetName;
    }
    public int getWarningsBitmap() {
        return warningsBitmap;
    }
    public void setWarningsBitmap(int warningsBitmap) {
        this.warningsBitmap = warningsBitmap;
    }

    /**
     * Checks the license key for the product and loads its creation time, options and name.
     * @return the warnings bitmap
     */
    public int checkLicenseKey(String key, EzLicCustomLicenseInterface customFacade,
            Object customFacadeData, int expirationWarnDays,
            long pushbackPacketNumber, long pushbackOptions, int clusterSize,
            long serialNumber, String userHostNet, long connectionCount, String product,
            String productHashedPassword, String hfileDirectory, boolean alwaysCheckTimestamp,
            boolean last) throws EzLicExceptionBase {
        HashMap<String, String> parms = decodeFor(key, product, productHashedPassword, "Invalid license key");
        String name = parms.get("un");
        if ("1".equals(parms.get("lk")) && (name == null || !name.equals(userHostNet))) {
            EzLicExceptionBase.throwLicenseException(4, "License key is issued to another user or machine");
        }
        try {
            createTs = Long.parseLong(parms.get("ct"));
        } catch (NumberFormatException exn) {
            EzLicExceptionBase.throwLicenseException(11, "Invalid license key");
        }
        options = Crypt.decode(SEED, parms.get("op"), product);
        userHostNetName = name;
        if (alwaysCheckTimestamp) {
            Hfile.getHfileTs(hfileDirectory, true, new Date().getTime());
        }
        if (customFacade != null) {
            customFacade.checkCustomLicense(this, customFacadeData);
        }
        return warningsBitmap;
    }

    /**
     * Checks the key cookie against the activation file and the license key, then stores
     * and returns a new key cookie for the application state.
     */
    public String checkLicenseKeySecure(String key, String keyCookie, String unused,
            EzLicCustomLicenseInterface customFacade, Object customFacadeData,
            int expirationWarnDays, long pushbackPacketNumber, long pushbackOptions,
            int clusterSize, long serialNumber, String userHostNet, long connectionCount,
            String product, String productHashedPassword, String appState,
            String hfileDirectory, boolean alwaysCheckTimestamp, boolean last)
            throws EzLicExceptionBase {
        if (!keyCookie.equals(Hfile.getHfileCookie(hfileDirectory))) {
            EzLicExceptionBase.throwLicenseException(11, "Invalid key cookie");
        }
        checkLicenseKey(key, customFacade, customFacadeData, expirationWarnDays,
                pushbackPacketNumber, pushbackOptions, clusterSize, serialNumber, userHostNet,
                connectionCount, product, productHashedPassword, hfileDirectory,
                alwaysCheckTimestamp, last);
        return createKeyCookieSeed(product, productHashedPassword, appState, true, hfileDirectory);
    }

    /**
     * Makes the key cookie for the application state; with writeHfile, stores it with the
     * current time in the activation file.
     */
    public static String createKeyCookieSeed(String product, String productHashedPassword,
            String appState, boolean writeHfile, String hfileDirectory) throws EzLicExceptionBase {
        String keyCookie = Crypt.encode(SEED, "pr=" + product + ";as=" + appState, productHashedPassword);
        if (writeHfile) {
            Hfile.writeHfile(hfileDirectory, new Date().getTime(), keyCookie);
        }
        return keyCookie;
    }

    public static String getKeyCookieAppState(String keyCookie, String product,
            String productHashedPassword) throws EzLicExceptionBase {
        return decodeFor(keyCookie, product, productHashedPassword, "Invalid key cookie").get("as");
    }

    /**
     * @return true if the key cookie is the one the activation file holds
     */
    public static boolean cleanupKeyCookie(String keyCookie, String product,
            String productHashedPassword, String hfileDirectory, boolean checkClock)
            throws EzLicExceptionBase {
        if (checkClock) {
            Hfile.getHfileTs(hfileDirectory, true, new Date().getTime());
        }
        return keyCookie.equals(Hfile.getHfileCookie(hfileDirectory));
    }

    /**
     * @return true if the trace level, system property com.vs.ezlicrun.debug, is at least level
     */
    public static boolean checkDebug(int level) {
        return Integer.getInteger("com.vs.ezlicrun.debug", 0) >= level;
    }

    /* Decodes a key or key cookie and refuses it unless it is for the product. */
    private static HashMap<String, String> decodeFor(String encoded, String product,
            String productHashedPassword, String refusal) throws EzLicExceptionBase {
        HashMap<String, String> parms = EzLicenseCustomUtil.parseString(
                Crypt.decode(SEED, encoded, productHashedPassword));
        if (product == null || !product.equals(parms.get("pr"))) {
            EzLicExceptionBase.throwLicenseException(11, refusal);
        }
        return parms;
    }

    /*
     * The activation file: one file in the activation directory holding "ts=TIME;ck=KEY_COOKIE",
     * the time it was last written and the current key cookie. It is read and written under its
     * lock; a lock not had within LOCK_TIMEOUT_MS is given up.
     */
    static class Hfile {
        private static final String HFILE_NAME = "ezlicrun.act";
        private static final long LOCK_TIMEOUT_MS = 5000;

        /**
         * @return 0 if there is no activation file, else the time it was last written
         */
        static long getHfileTs(String dir, boolean checkClock, long nowTs) throws EzLicExceptionBase {
            HashMap<String, String> hfile = read(dir);
            if (hfile == null) {
                return 0;
            }
            long ts = 0;
            try {
                ts = Long.parseLong(hfile.get("ts"));
            } catch (NumberFormatException exn) {
                EzLicExceptionBase.throwLicenseException(11, "Invalid activation file");
            }
            if (checkClock && ts > nowTs) {
                EzLicExceptionBase.throwLicenseException(11, "Tampered system clock.");
            }
            return ts;
        }

        static String getHfileCookie(String dir) throws EzLicExceptionBase {
            HashMap<String, String> hfile = read(dir);
            return hfile == null ? null : hfile.get("ck");
        }

        static void writeHfile(String dir, long ts, String keyCookie) throws EzLicExceptionBase {
            access(dir, "ts=" + ts + ";ck=" + keyCookie);
        }

        static void dropHfile(String dir) throws EzLicExceptionBase {
            try {
                Files.deleteIfExists(new File(dir, HFILE_NAME).toPath());
            } catch (IOException exn) {
                EzLicExceptionBase.throwLicenseException(11, "Cannot remove the activation file: " + exn);
            }
        }

        private static HashMap<String, String> read(String dir) throws EzLicExceptionBase {
            String content = access(dir, null);
            return content == null ? null : EzLicenseCustomUtil.parseString(content);
        }

        /*
         * Under the file's lock, reads the file (content null; null if there is no file)
         * or replaces what it holds with content.
         */
        private static String access(String dir, String content) throws EzLicExceptionBase {
            File file = new File(dir, HFILE_NAME);
            boolean reading = (content == null);
            if (reading && !file.exists()) {
                return null;
            }
            Timer timer = new Timer(true);
            timer.schedule(new TimeoutInterruptHandler(Thread.currentThread()), LOCK_TIMEOUT_MS);
            try (RandomAccessFile raf = new RandomAccessFile(file, reading ? "r" : "rw");
                    FileLock lock = raf.getChannel().lock(0, Long.MAX_VALUE, reading)) {
                if (reading) {
                    byte[] data = new byte[(int) raf.length()];
                    raf.readFully(data);
                    return new String(data, StandardCharsets.UTF_8);
                }
                raf.setLength(0);
                raf.write(content.getBytes(StandardCharsets.UTF_8));
                return content;
            } catch (IOException | OverlappingFileLockException exn) {
                EzLicExceptionBase.throwLicenseException(11, "Cannot access the activation file: " + exn);
                return null;
            } finally {
                timer.cancel();
                Thread.interrupted(); // clears an interrupt from a timer that fired late
            }
        }
    }

    static class Util {
        static void Trace(int level, String className, String message) {
            if (checkDebug(level)) {
                System.out.println(className + ": " + message);
            }
        }

        static String GetHostName() throws EzLicExceptionBase {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException exn) {
                EzLicExceptionBase.throwLicenseException(11, "Cannot get the host name: " + exn);
                return null;
            }
        }

        /**
         * Keeps letters, digits, '.', '-' and '_', so that the name cannot break the app state.
         */
        static String getCleansedString(String s) {
            return s.replaceAll("[^\\p{L}\\p{Nd}._-]", "");
        }
    }
}
