/*
 * A command-line driver for the license runtime. main passes the arguments to run, which picks a
 * command by the first argument and hands the rest, by position, to the matching library call. A
 * refusal raised there reaches main and is printed with its message code, ending with exit status
 * 1. A missing or unknown command prints the usage and ends with 2.
 */
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseExtendedAPI;
import com.vs.ezlicrun.PkCrypt;
import java.util.Date;

/* The calling application's part: each command is one call of the library, printing what comes back. */
public class LicenseExample {
    public static void main(String[] args) {
        try {
            run(args);
        } catch (EzLicExceptionBase ex) {
            System.out.println("refused (code " + ex.getMessageCode() + "): " + ex.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] a) throws EzLicExceptionBase {
        String user = System.getProperty("user.name");
        // With no arguments the switch gets an empty string, which matches no case and ends in the
        // usage text.
        switch (a.length == 0 ? "" : a[0]) {
            case "activate": {
                // Positions follow the usage line: a[1] is the license key, a[2] the product, a[3]
                // its hashed password and a[4] the activation directory, while the user is the OS
                // login name read above.
                EzLicenseExtendedAPI lic = EzLicenseExtendedAPI.activateLicense(a[1], null, null, null,
                        user, a[2], a[3], null, a[4], true, false);
                System.out.println("key cookie: " + lic.getKeyCookie());
                System.out.println("status code: " + lic.getStatusCode());
                break;
            }
            case "check": {
                EzLicenseExtendedAPI lic = EzLicenseExtendedAPI.checkLicense(a[1], null, null, 7,
                        0, 0, 0, 0, user, 0, a[2], a[3], null, a[4], true);
                System.out.println("status code: " + lic.getStatusCode());
                System.out.println("activated: " + new Date(lic.getActTs()));
                // An expiry time of zero or less is printed as never rather than as a date near
                // the epoch.
                System.out.println("expires: " + (lic.getExpTs() > 0 ? new Date(lic.getExpTs()).toString() : "never"));
                break;
            }
            case "deactivate":
                System.out.println(EzLicenseExtendedAPI.deactivateLicense(a[1], a[2], a[3], a[4], true));
                break;
            case "publickey":
                System.out.println(PkCrypt.makePublicKey(a[1]));
                break;
            case "encrypt":
                System.out.println(PkCrypt.encryptWithPublicKey(a[1], a[2]));
                break;
            case "decrypt":
                System.out.println(PkCrypt.decryptWithPublicKey(a[1], a[2]));
                break;
            default:
                System.out.println("usage: activate KEY PRODUCT HASHED_PASSWORD DIR | check COOKIE PRODUCT HASHED_PASSWORD DIR"
                        + " | deactivate COOKIE PRODUCT HASHED_PASSWORD DIR | publickey MOTHER_KEY"
                        + " | encrypt TEXT PUBLIC_KEY | decrypt TEXT PUBLIC_KEY");
                System.exit(2);
        }
    }
}
