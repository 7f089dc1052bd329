package com.vs.ezlicrun;

/* A refusal of the license runtime: a message code and a message. */
public class EzLicExceptionBase extends Exception {
    private final int messageCode;

    public EzLicExceptionBase(int messageCode, String message) {
        super(message);
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public static void throwLicenseException(int code, String message) throws EzLicExceptionBase {
        throw new EzLicExceptionBase(code, message);
    }
}
