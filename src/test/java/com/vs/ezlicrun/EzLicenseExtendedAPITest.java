/*
 * Runs the license API against an empty temporary directory, so no activation file exists at the
 * start of any test. Made-up keys and cookies are expected to be refused with message code 11, and
 * a check without activation to report the license as not active.
 */
package com.vs.ezlicrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EzLicenseExtendedAPITest {
    private static final String PRODUCT = "TestProduct";
    private static final String PASSWORD = "test-hashed-password";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String dir;

    @Before
    public void setUp() {
        // Each test gets a fresh folder, so no activation file written by one test is seen by
        // another.
        dir = folder.getRoot().getPath();
    }

    @Test
    public void activateRefusesKeyThatIsNotALicenseKeyAndLeavesNoActivation() {
        try {
            EzLicenseExtendedAPI.activateLicense("made-up-license-key", null, null, null,
                    "user", PRODUCT, PASSWORD, null, dir, true, false);
            fail("activated a made-up key");
        } catch (EzLicExceptionBase ex) {
            assertEquals(11, ex.getMessageCode());
        }
        // The check after the refusal shows the failed activation left nothing in the directory
        // that counts as active.
        checkIsRefusedAsNotActive();
    }

    @Test
    public void checkRefusesWithoutActivation() {
        checkIsRefusedAsNotActive();
    }

    @Test
    public void deactivateWithoutActivationReturnsZero() throws EzLicExceptionBase {
        assertEquals(0, EzLicenseExtendedAPI.deactivateLicense("made-up-key-cookie", PRODUCT, PASSWORD, dir, true));
    }

    @Test
    public void keyCookieAppStateRefusesTextThatIsNotACookie() {
        try {
            // Traced: Crypt.decode gives an empty string, parseString of that gives an empty map,
            // so pr is null and decodeFor refuses with code 11.
            EzLicenseInfo.getKeyCookieAppState("made-up-key-cookie", PRODUCT, PASSWORD);
            fail("accepted a made-up key cookie");
        } catch (EzLicExceptionBase ex) {
            assertEquals(11, ex.getMessageCode());
        }
    }

    @Test
    public void cleansedStringDropsAppStateSeparators() {
        // The ';' and '=' are stripped, joining the parts into user.name_1-xhost.
        assertEquals("user.name_1-xhost", EzLicenseInfo.Util.getCleansedString("user.name_1-x;=host"));
    }

    private void checkIsRefusedAsNotActive() {
        try {
            EzLicenseExtendedAPI.checkLicense("made-up-key-cookie", null, null, 7, 0, 0, 0, 0,
                    "user", 0, PRODUCT, PASSWORD, null, dir, true);
            fail("checked a license that is not active");
        } catch (EzLicExceptionBase ex) {
            assertEquals(11, ex.getMessageCode());
            assertEquals("A license is not active - activate it first", ex.getMessage());
        }
    }
}
