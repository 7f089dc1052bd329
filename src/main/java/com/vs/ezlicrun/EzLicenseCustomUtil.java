package com.vs.ezlicrun;

import java.util.HashMap;

class EzLicenseCustomUtil {
    /**
     * Parses a "name=value;name=value" string into a map from name to value. A value may
     * itself hold '=' (as Crypt output does), so each part is split at its first '=' only.
     */
    static HashMap<String, String> parseString(String s) {
        HashMap<String, String> parms = new HashMap<String, String>();
        for (String part : s.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parms.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return parms;
    }
}
