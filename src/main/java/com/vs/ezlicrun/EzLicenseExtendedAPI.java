package com.vs.ezlicrun;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/*
 * The following class implements higher-level functions, building on 
 * EzLicenseInfo class.
 */
public class EzLicenseExtendedAPI extends EzLicenseInfo {

    /**
     * Key option: the number of hours after key creation within which the key must be activated.
     * Activating later fails with "Key is installed too late.".
     */
    public static final String EZLM_SHELFLIFE_OPTION_NAME = "EZLM:KEY-SHELF-LIFE-HRS";
    /**
     * Key option: the maximum number of days an activation made with an auxiliary key may last.
     */
    public static final String EZLM_EXPDAYS_OPTION_NAME = "EZLM:KEY-EXPIRE-DAYS";

    /** Product name that auxiliary keys are checked against */
    private static final String DEFAULT_PRODUCT_NAME = "EasyLicenser";

    /**
     * Internal block of license info - as interface to user - derived from activation into
     * application state
     */
    private String userhost; // parsed user's machine - may be null
    private String userAppstate;
    private long actTs; // activation time, millisecs
    private long expTs; // expiration time (millis) if time-limited, otherwise 0 or less
    private String licKey;

    private String keyCookie; // key cookie used with every service call
    private int statusCode; //  result status Code[expiration warning] and/or returned codes from key checking

    public String getKeyCookie() {
        return keyCookie;
    }
    /**
     * Get latest status code: the codes returned from key checking combined with
     * expiration warning bits.
     */
    public int getStatusCode() {
        return statusCode;
    }
    public String getLicKey() {
        return licKey;
    }

    public String getUserAppstate() {
        return userAppstate;
    }
    public String getUserhost() {
        return userhost;
    }
    public long getActTs() {
        return actTs;
    }
    public long getExpTs() {
        return expTs;
    }

    public EzLicenseExtendedAPI() {
    }

    /**
     * Activates a new license for the specified product.<br>
     * Populates local object offering convenient API into that.
     * <p>
     * @param licenseKey the license key
     * @param auxkey time-limited (auxiliary) key, in case the key is not for perpetual use;
     * otherwise null.
     * @param hfileDirectory directory of the activation file
     * @param deferredNodeLock if true, the activation is locked to the current user and host;
     *   ignored when there is no auxiliary key
     */
    public static EzLicenseExtendedAPI activateLicense(String licenseKey, String auxkey,
            EzLicCustomLicenseInterface customFacade, Object customFacadeData,
            String userHostNet, String product,
            String productHashedPassword, String userAppstate,
            String hfileDirectory, boolean forceUpdateTimestamp, boolean deferredNodeLock)
            throws EzLicExceptionBase {
        Util.Trace(5, "EzLicenseExtendedAPI", "activateLicense: userHostNet=" + userHostNet + ", product=" + product + ", appPassword=" + "***" + ", userAppstate=" + userAppstate + ", hfileDirectory=" + hfileDirectory + ", alwaysCheckTimestamp=" + forceUpdateTimestamp + ", deferredNodeLock=" + deferredNodeLock + ", licenseKey=" + licenseKey.substring(0, 10) + "..." + ", auxKey=" + (auxkey == null ? "none" : (auxkey.substring(0, 10) + "...")));
        // check if pre-activated
        long nowTs = new Date().getTime();
        if (0 < Hfile.getHfileTs(hfileDirectory, true, nowTs))
            EzLicExceptionBase.throwLicenseException(11, "A license is already active - deactivate it first");
        // check license and get essential data
        EzLicenseExtendedAPI myelic = new EzLicenseExtendedAPI();
        myelic.statusCode = myelic.checkLicenseKey(licenseKey, null, null, 0,
                0, 0, 0, 0,
                userHostNet, 0, product,
                productHashedPassword, hfileDirectory, forceUpdateTimestamp, true);

        int shelfLifeHrs = readIntOption(myelic, EZLM_SHELFLIFE_OPTION_NAME, "Invalid key shelf life specification");
        int keyExpirationDays = readIntOption(myelic, EZLM_EXPDAYS_OPTION_NAME, "Invalid key expiration period specification");
        if (shelfLifeHrs == -1 && keyExpirationDays == -1) {
            auxkey = null;
        } else if (auxkey == null) {
            EzLicExceptionBase.throwLicenseException(11, "Key is not intended for perpetual use.");
        }
        if (auxkey == null) {
            deferredNodeLock = false;
        }
        // will be used eventually to modify trial cap
        int trialExpcap = -1;
        if (auxkey != null) {
            EzLicenseInfo auxElic = new EzLicenseInfo();
            try {
                auxElic.checkLicenseKey(auxkey, null, null, 0, 0, 0, 0, 0,
                        Crypt.decode("dyAuYCM/bV==", "D+NwDvVsFPx9E4==", "foowah"), 0,
                        DEFAULT_PRODUCT_NAME, "YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk", hfileDirectory,
                        forceUpdateTimestamp, true);
            } catch (EzLicExceptionBase ex) {
                EzLicExceptionBase.throwLicenseException(ex.getMessageCode(), "Invalid auxiliary key");
            }
            if (auxElic.getUserHostNetName() == null || product == null
                    || !auxElic.getUserHostNetName().equals(product)) {
                EzLicExceptionBase.throwLicenseException(11, "Invalid auxiliary key: not for use with specified product");
            }
            trialExpcap = readIntOption(auxElic, "trialexpcap", "Invalid auxiliary key: invalid time-limited specification");
        }
        // if we tell shelf life - limit it
        if (auxkey != null) {
            if (shelfLifeHrs > 0) {
                long lifetime = nowTs - myelic.createTs;
                if (lifetime + (6 * 3600 * 1000) < 0) {
                    EzLicExceptionBase.throwLicenseException(11, "Tampered system clock.");
                }
                if (lifetime > shelfLifeHrs * 3600L * 1000) {
                    EzLicExceptionBase.throwLicenseException(11, "Key is installed too late.");
                }
            }
            switch (keyExpirationDays) {
                case -1:
                    break;
                default:
                    switch (trialExpcap) {
                        case -1:
                            trialExpcap = keyExpirationDays;
                            break;
                        default:
                            if (trialExpcap > keyExpirationDays) {
                                trialExpcap = keyExpirationDays;
                            }
                            break;
                    }
            }
        }
        myelic.licKey = licenseKey;
        // build the app state string
        String appstateString = myelic.makeAppState(nowTs, product, userAppstate,
                trialExpcap, deferredNodeLock);
        // create the key cookie for the new activation
        myelic.keyCookie = createKeyCookieSeed(product, productHashedPassword, appstateString, true, hfileDirectory);
        return myelic;
    }

    /**
     * Deactivates current license for the specified product.
     *
     * @return 0
     */
    public static int deactivateLicense(String keyCookie, String product,
            String productHashedPassword, String hfileDirectory, boolean forceUpdateTimestamp)
            throws EzLicExceptionBase {
        Util.Trace(5, "EzLicenseExtendedAPI", "deactivateLicense: product=" + product + ", appPassword=" + "***" + ", hfileDirectory=" + hfileDirectory + ", check=" + forceUpdateTimestamp + ", " + "keyCookie=" + keyCookie.substring(0, 10) + "...");
        long nowTs = new Date().getTime();
        long hfileTs = Hfile.getHfileTs(hfileDirectory, true, nowTs);
        if (0 >= hfileTs) {
            return 0;
        }
        if (EzLicenseInfo.cleanupKeyCookie(keyCookie, product, productHashedPassword, hfileDirectory, forceUpdateTimestamp)) {
            EzLicenseInfo.Hfile.dropHfile(hfileDirectory);
            return 0;
        }
        EzLicExceptionBase.throwLicenseException(11, "Error deactivating license");
        return 0;
    }

    /**
     * Checks the active license with its key cookie and updates the application state.
     * If userAppstate is not null, it replaces the stored user application state.
     * If the method does not throw exception, it populates all other data into the object;
     * warnings are reported in the status code.
     */
    public static EzLicenseExtendedAPI checkLicense(String keyCookie,
            EzLicCustomLicenseInterface customFacade, Object customFacadeData,
            int expirationWarnDays,
            long pushbackPacketNumber, long pushbackOptions, int clusterSize,
            long serialNumber,
            String userHostNet, long connectionCount, String product,
            String productHashedPassword, String userAppstate,
            String hfileDirectory, boolean alwaysCheckTimestamp)
            throws EzLicExceptionBase {
        Util.Trace(5, "EzLicenseExtendedAPI", "checkLicense: userHostNet=" + userHostNet
                + ", product=" + product + ", appPassword=" + "***" + ", userAppstate=" + userAppstate
                + ", hfileDirectory=" + hfileDirectory + ", alwaysCheckTimestamp=" + alwaysCheckTimestamp
                + ", keyCookie=" + keyCookie.substring(0, 10) + "...");
        // check if pre-activated
        long nowTs = new Date().getTime();
        if (0 >= Hfile.getHfileTs(hfileDirectory, true, nowTs)) {
            EzLicExceptionBase.throwLicenseException(11, "A license is not active - activate it first");
        }
        // check and parse data
        String curAppstate = EzLicenseInfo.getKeyCookieAppState(keyCookie, product, productHashedPassword);
        EzLicenseExtendedAPI myelic = new EzLicenseExtendedAPI();
        myelic.parseAppState(product, curAppstate);
        // expiration warning or grace period
        myelic.checkExpiry(nowTs, expirationWarnDays, clusterSize);
        /*
         * Check key cookie and regenerate it from the updated state
         */
        String checkAppState = myelic.makeAppState(nowTs, product,
                userAppstate, -1, (myelic.userhost != null));
        myelic.keyCookie = myelic.checkLicenseKeySecure(myelic.licKey, keyCookie, null, customFacade,
                customFacadeData, expirationWarnDays,
                pushbackPacketNumber, pushbackOptions, clusterSize,
                serialNumber, userHostNet,
                connectionCount, product, productHashedPassword,
                checkAppState, hfileDirectory, alwaysCheckTimestamp, true);
        // transfer any warnings resulted from key check
        Util.Trace(5, "EzLicenseExtendedAPI", "checkLicense: warning bitmap after check: " + myelic.getWarningsBitmap());
        myelic.statusCode |= myelic.getWarningsBitmap();
        myelic.parseAppState(product, checkAppState);
        myelic.setWarningsBitmap(myelic.statusCode);
        return myelic;
    }

    /**
     * Builds the app state string from the activation data and returns it encoded
     * with the product name.
     */
    private String makeAppState(long nowTs, String product, String userAppstate,
            int trialExpcap, boolean deferredNodeLock) throws EzLicExceptionBase {
        Util.Trace(5, "EzLicenseExtendedAPI", "makeAppState: enter. trialExpcap=" + trialExpcap + ",deferredNodeLock=" + deferredNodeLock);
        Util.Trace(5, "EzLicenseExtendedAPI", "makeAppState: prior actTs=" + this.actTs
                + ", expTs=" + this.expTs + ", userHost=" + this.userhost);
        if (0 == this.actTs) {
            this.actTs = nowTs;
        }
        String stateString = ("dumdum=" + (nowTs / 10) + ";at=" + this.actTs
                + ";key=" + licKey);
        if (trialExpcap > 0) {
            this.expTs = nowTs + trialExpcap * 24L * 3600 * 1000;
            Util.Trace(5, "EzLicenseExtendedAPI", "Computed expTs=" + this.expTs
                    + " from nowTs=" + nowTs + " and trialExpCap=" + trialExpcap);
            stateString += ";xt=" + this.expTs;
        } else if (0 < this.expTs) {
            stateString += ";xt=" + this.expTs;
        }
        if (null != userAppstate) {
            this.userAppstate = userAppstate;
        } else if (null != this.userAppstate) {
            userAppstate = this.userAppstate;
        }
        if (null != userAppstate) {
            stateString += ";us=" + Crypt.encode("dyAuYCM/bV==", userAppstate, product);
        }
        if (deferredNodeLock) {
            if (null == this.userhost) {
                this.userhost = getUserHostName();
            }
            stateString += ";hst=" + this.userhost;
        }
        // time-derived padding
        stateString += ";gumbum=" + (nowTs / 15);
        Util.Trace(5, "EzLicenseExtendedAPI", "makeAppState: stateStr:[" + stateString + "]");
        String encodedState = Crypt.encode("dyAuYCM/bV==", stateString, product);
        return encodedState;
    }

    /**
     * Decodes the app state string with the product name and loads it into own fields.
     * Throws if the state has expired or belongs to a different user and host.
     */
    private void parseAppState(String product, String encodedState) throws EzLicExceptionBase {
        long nowTs = new Date().getTime();
        String stateString = Crypt.decode("dyAuYCM/bV==", encodedState, product);
        Util.Trace(5, "EzLicenseExtendedAPI", "parseAppState: stateStr=[" + stateString + "]");
        HashMap parms = EzLicenseCustomUtil.parseString(stateString);

        expTs = getLongOption(parms, "xt", -1);
        Util.Trace(5, "EzLicenseExtendedAPI", "parseAppState: expTs=" + expTs);
        if (expTs > 0) {
            if (expTs <= nowTs) {
                EzLicExceptionBase.throwLicenseException(2,
                        "Expired on " + new SimpleDateFormat("yyyy-MMMM-dd 'at' HH:mm:ss z")
                        .format(new Date(expTs)));
            }
        }
        actTs = getLongOption(parms, "at", -1);
        Util.Trace(5, "EzLicenseExtendedAPI", "parseAppState: actTs=" + actTs);
        userhost = (String) parms.get("hst");
        Util.Trace(5, "EzLicenseExtendedAPI", "parseAppState: userhost=" + userhost);
        if (null != userhost && !userhost.equals(getUserHostName())) {
            EzLicExceptionBase.throwLicenseException(4, "License has been relocated to a different machine");
        }
        licKey = (String) parms.get("key");
        userAppstate = (String) parms.get("us");
        Util.Trace(5, "EzLicenseExtendedAPI", "parseAppState: userAppstate=" + userAppstate);
        if (null != userAppstate) {
            userAppstate = Crypt.decode("dyAuYCM/bV==", userAppstate, product);
        }
    }

    private static String getUserHostName() throws EzLicExceptionBase {
        String hostname = Util.GetHostName();
        String username = System.getProperty("user.name");
        Util.Trace(5, "EzLicenseExtendedAPI", "getUserHostName: user.name property = '" + username +
                ", hostname='" + hostname + "'");
        String ret = EzLicenseInfo.Util.getCleansedString(username) + "@"
                + EzLicenseInfo.Util.getCleansedString(hostname);
        Util.Trace(5, "EzLicenseExtendedAPI", "getUserHostName: got cleansed name '" + ret + "'");
        return ret;
    }

    /**
     * @param defaultVal is returned if the option is missing or not a number
     */
    private static long getLongOption(HashMap parms, String option, long defaultVal) throws EzLicExceptionBase {
        String strnum = (String) parms.get(option);
        if (strnum == null) {
            return defaultVal;
        }
        long res = defaultVal;
        try {
            res = Long.parseLong(strnum);
        } catch (Throwable exn) {
        }
        return res;
    }

    /**
     * Sets expiration warning and grace bits in the status code.
     * @throws EzLicExceptionBase if expired beyond the grace period
     */
    private void checkExpiry(long nowTs, long warnDays, long pushbackGrace)
            throws EzLicExceptionBase {
        if (0 >= this.expTs) {
            return;
        }
        long timediff = this.expTs - nowTs;
        long timeCap = this.expTs - this.actTs;
        long daysCap = (timeCap / (24 * 3600 * 1000));
        long timeGrace = (pushbackGrace) * 24 * 3600 * 1000;
        if (nowTs > this.expTs) {
            long timegrace = (timeCap / (4));
            if (EzLicenseInfo.checkDebug(5))
                System.out.println("expired.  timediff " + timediff + ", maxgraceMs " + timegrace + ", graceMs " + timeGrace + ", daysGrace " + pushbackGrace);

            if (timegrace < timeGrace && (pushbackGrace > 5)) {
                timeGrace = timegrace;
                pushbackGrace = (timegrace / (24 * 3600 * 1000));
                if (EzLicenseInfo.checkDebug(5)) {
                    System.out.println("truncating expiration.  new timegrace " + timeGrace + ", new days grace " + pushbackGrace);
                }
                statusCode |= 0x20;
            }
            if (-timediff <= timeGrace) {
                this.statusCode |= 4;
            } else {
                EzLicExceptionBase.throwLicenseException(2,
                        "Expired on " + new SimpleDateFormat("yyyy-MMMM-dd 'at' HH:mm:ss z").format(new Date(this.expTs)));
            }
        } else if (timediff < warnDays * 24 * 3600 * 1000) {
            this.statusCode |= 1;
        }
    }

    /**
     * Reads a positive integer option; returns -1 if not found, throws if invalid.
     */
    private static int readIntOption(EzLicenseInfo elic,
            String optionName, String problemDescription) throws EzLicExceptionBase {
        String res = null;
        int rint = -1;
        String optionStr = elic.getOptions();
        if (optionStr != null && !optionStr.equals("")) {
            HashMap parms = EzLicenseCustomUtil.parseString(optionStr);
            if (null != (res = (String) parms.get(optionName))) {
                try {
                    rint = Integer.parseInt(res);
                    if (rint <= 0) {
                        throw new Exception("huh?");
                    }
                } catch (Throwable _exn) {
                    EzLicExceptionBase.throwLicenseException(1, problemDescription);
                }
            }
        }
        return rint;
    }
}
