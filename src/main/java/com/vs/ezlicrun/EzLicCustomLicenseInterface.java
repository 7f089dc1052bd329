package com.vs.ezlicrun;

/*
 * Implemented by the application and handed in as customFacade, with its customFacadeData,
 * to add its own checks to the license key check.
 */
public interface EzLicCustomLicenseInterface {
    /**
     * Called with the checked license key.
     * @throws EzLicExceptionBase to refuse the license
     */
    void checkCustomLicense(EzLicenseInfo licenseInfo, Object customFacadeData) throws EzLicExceptionBase;
}
